/*
 * Stand-in for the app's native emulator core (libZXAndroid): its state, shared by the parts of
 * the stand-in. See zxcore.c.
 */
#ifndef ZXCORE_H
#define ZXCORE_H

#include <jni.h>

typedef struct {
	unsigned char ram[8][16384]; /* 128k banks; a 48k machine uses 5, 2 and 0 */
	int model;                   /* 0 48k, 1 128k */
	unsigned char port7ffd;      /* 128k paging: bank at 0xC000 in bits 0-2 */
	unsigned char regs[30];      /* registers as in a .z80 header's first 30 bytes */
	unsigned char kbd[8];        /* keyboard matrix rows, bits 0-4, 0 pressed */
	unsigned char kempston;      /* Kempston port byte */
	int tapeSpeed, tapeFlash, tapeFlashNoSmall;
	int tapeLoaded, tapePlaying; /* a valid tape is loaded / set playing by goResetLoad */
	int loadPending;             /* goResetLoad's LOAD "" waits to play the next tape put in */
	unsigned char *tape;         /* the loaded tape file's bytes */
	long tapeLen;
} ZxState;

extern ZxState zx;

/* The bank that holds addr (0x4000-0xFFFF) in the current paging */
unsigned char *zx_page(int addr);

#endif
