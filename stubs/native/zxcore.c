/*
 * Stand-in for the app's native emulator core, libZXAndroid (Z80, ULA, sound, tape player and
 * screen renderer), which can't be had. It emulates no CPU, draws nothing and plays silence.
 * What the app hands it, it keeps for real: memory (48k, or the eight 128k banks), registers
 * as loaded, the model, the keyboard matrix, the Kempston byte, tape options and the tape.
 * Snapshots: .z80 versions 1-3 (48k and 128k, packed or not) and 48k .sna are read; saves are
 * .z80 version 3 with packed pages. The .z80 joystick field (header byte 29, bits 6-7) is the
 * app's joystick type as it is: 0 cursor, 1 Kempston, 2 user defined, 3 Sinclair.
 * Tapes: a .tap whose blocks are whole and whose checksums hold, or a .tzx whose signature is
 * right and whose block list walks to the file's end.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "zxcore.h"
#include "cz_syravio_rc_Marvin_ZxLib.h"

ZxState zx;

unsigned char *zx_page(int addr) {
	static const int bank48[4] = { 0, 5, 2, 0 };
	int slot = (addr >> 14) & 3;
	int bank = (slot == 3 && zx.model) ? (zx.port7ffd & 7) : bank48[slot];
	return zx.ram[bank];
}

static void zx_reset(int model) {
	memset(zx.ram, 0, sizeof(zx.ram));
	memset(zx.regs, 0, sizeof(zx.regs));
	memset(zx.kbd, 0x1f, sizeof(zx.kbd));
	zx.model = model ? 1 : 0;
	zx.port7ffd = 0;
	zx.kempston = 0;
	zx.tapePlaying = 0;
	zx.loadPending = 0;
}

/* The whole file in a malloc'ed buffer (*len bytes), or NULL when it can't be read */
static unsigned char *read_file(JNIEnv *env, jstring file, long *len) {
	const char *fn = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(fn, "rb");
	unsigned char *buf = NULL;
	(*env)->ReleaseStringUTFChars(env, file, fn);
	if (!f)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (buf = malloc(*len + 1)) && fread(buf, 1, *len, f) != (size_t) *len) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	return buf;
}

static long le(const unsigned char *b, int n) {
	long v = 0;
	while (n--)
		v = v << 8 | b[n];
	return v;
}

/* Unpacks .z80 data (ED ED count byte runs) from src[0..n) into exactly size bytes of dst;
 * returns the bytes of src used, or -1 when they don't fill dst exactly */
static long z80_unpack(const unsigned char *src, long n, unsigned char *dst, long size) {
	long i = 0, o = 0;
	while (o < size) {
		if (i + 3 < n && src[i] == 0xED && src[i + 1] == 0xED) {
			if (o + src[i + 2] > size)
				return -1;
			memset(dst + o, src[i + 3], src[i + 2]);
			o += src[i + 2];
			i += 4;
		} else if (i < n)
			dst[o++] = src[i++];
		else
			return -1;
	}
	return i;
}

/* Packs one 16k page the .z80 way into dst; returns its length */
static long z80_pack(const unsigned char *src, unsigned char *dst) {
	long i = 0, o = 0;
	while (i < 16384) {
		int r = 1;
		while (i + r < 16384 && r < 255 && src[i + r] == src[i])
			r++;
		if (r >= 5 || (r >= 2 && src[i] == 0xED)) {
			dst[o++] = 0xED;
			dst[o++] = 0xED;
			dst[o++] = r;
			dst[o++] = src[i];
			i += r;
		} else if ((dst[o++] = src[i++]) == 0xED && i < 16384)
			dst[o++] = src[i++]; /* a byte after a single ED starts no run */
	}
	return o;
}

static unsigned char ld_ram[8][16384];

/* A .z80 file into ld_ram and regs; returns the model, or -2 short, -3 corrupt */
static int load_z80(const unsigned char *f, long n, unsigned char *regs, int *port) {
	static const int bank48[12] = { -1, -1, -1, -1, 2, 0, -1, -1, 5, -1, -1, -1 };
	long p, len;
	int model = 0, got = 0;
	if (n < 30)
		return -2;
	memcpy(regs, f, 30);
	if (regs[12] == 255)
		regs[12] = 1;
	if (f[6] | f[7]) { /* version 1: 48k, packed when bit 5 of byte 12 is set */
		static unsigned char m[49152];
		if (!(regs[12] & 0x20)) {
			if (n - 30 < 49152)
				return -2;
			memcpy(m, f + 30, 49152);
		} else if ((p = z80_unpack(f + 30, n - 30, m, 49152)) < 0)
			return -2;
		else if (n - 30 - p != 0 && (n - 30 - p != 4 || memcmp(f + 30 + p, "\0\xED\xED\0", 4)))
			return -3;
		memcpy(ld_ram[5], m, 16384);
		memcpy(ld_ram[2], m + 16384, 16384);
		memcpy(ld_ram[0], m + 32768, 16384);
		return 0;
	}
	if (n < 32 || n < 32 + (len = le(f + 30, 2)))
		return -2;
	if (len != 23 && len != 54 && len != 55)
		return -3;
	regs[6] = f[32];
	regs[7] = f[33];
	model = f[34] >= (len == 23 ? 3 : 4);
	*port = f[35];
	for (p = 32 + len; p < n; p += len) {
		int page, bank;
		if (p + 3 > n)
			return -2;
		len = le(f + p, 2);
		page = f[p + 2];
		bank = page > 11 ? -1 : model ? page - 3 : bank48[page];
		got |= 1 << page;
		p += 3;
		if (bank < 0 || bank > 7)
			return -3;
		if (p + (len == 0xFFFF ? 16384 : len) > n)
			return -2;
		if (len == 0xFFFF)
			memcpy(ld_ram[bank], f + p, len = 16384);
		else if (z80_unpack(f + p, len, ld_ram[bank], 16384) != len)
			return -3;
	}
	return got == (model ? 0x7F8 : 0x130) ? model : -3;
}

/* A 48k .sna file into ld_ram and regs (laid out as a .z80 header); 0, or -2 short, -3 corrupt */
static int load_sna(const unsigned char *f, long n, unsigned char *regs) {
	/* .z80 header byte i comes from .sna byte map[i] (-1: none) */
	static const signed char map[30] = { 22, 21, 13, 14, 9, 10, -1, -1, -1, -1, 0, 20, -1, 11, 12,
			5, 6, 3, 4, 1, 2, 8, 7, 15, 16, 17, 18, -1, -1, -1 };
	int i, sp;
	if (n != 49179)
		return n < 49179 ? -2 : -3;
	for (i = 0; i < 30; i++)
		regs[i] = map[i] < 0 ? 0 : f[(int) map[i]];
	regs[11] &= 0x7F;
	regs[12] = (f[20] >> 7) | (f[26] & 7) << 1;
	regs[27] = regs[28] = (f[19] >> 2) & 1;
	regs[29] = f[25] & 3;
	memcpy(ld_ram[5], f + 27, 16384);
	memcpy(ld_ram[2], f + 27 + 16384, 16384);
	memcpy(ld_ram[0], f + 27 + 32768, 16384);
	/* PC was pushed on the stack: pop it */
	sp = le(f + 23, 2);
	for (i = 0; i < 2; i++, sp = (sp + 1) & 0xFFFF)
		regs[6 + i] = sp >= 0x4000 ? f[27 + sp - 0x4000] : 0;
	regs[8] = sp & 0xFF;
	regs[9] = sp >> 8;
	return 0;
}

/* A tape's blocks: .tap blocks whole with their checksums right, or a .tzx's blocks walked */
static int tape_ok(const unsigned char *f, long n, int tzx) {
	/* .tzx block: ID, fixed part, offset and size of its length field, length multiplier */
	static const unsigned char blocks[][5] = { { 0x10, 4, 2, 2, 1 }, { 0x11, 0x12, 0x0F, 3, 1 },
			{ 0x12, 4, 0, 0, 0 }, { 0x13, 1, 0, 1, 2 }, { 0x14, 0x0A, 7, 3, 1 }, { 0x15, 8, 5, 3, 1 },
			{ 0x20, 2, 0, 0, 0 }, { 0x21, 1, 0, 1, 1 }, { 0x22, 0, 0, 0, 0 }, { 0x23, 2, 0, 0, 0 },
			{ 0x24, 2, 0, 0, 0 }, { 0x25, 0, 0, 0, 0 }, { 0x26, 2, 0, 2, 2 }, { 0x27, 0, 0, 0, 0 },
			{ 0x28, 2, 0, 2, 1 }, { 0x30, 1, 0, 1, 1 }, { 0x31, 2, 1, 1, 1 }, { 0x32, 2, 0, 2, 1 },
			{ 0x33, 1, 0, 1, 3 }, { 0x35, 0x14, 0x10, 4, 1 }, { 0x5A, 9, 0, 0, 0 },
			{ 0, 4, 0, 4, 1 } /* any other: a 4-byte length first */ };
	long p = 0, len, i;
	if (!tzx) {
		for (; p < n; p += len) {
			unsigned char x = 0;
			if (p + 2 > n || (len = le(f + p, 2)) < 2 || (p += 2) + len > n)
				return 0;
			for (i = 0; i < len; i++)
				x ^= f[p + i];
			if (x)
				return 0;
		}
		return n > 0;
	}
	if (n < 10 || memcmp(f, "ZXTape!\x1A", 8))
		return 0;
	for (p = 10; p < n; p += len) {
		const unsigned char *b;
		for (b = blocks[0]; b[0] && b[0] != f[p]; b += 5)
			;
		p++;
		if (p + b[1] > n)
			return 0;
		len = b[1] + b[4] * le(f + p + b[2], b[3]);
		if (p + len > n)
			return 0;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_init(JNIEnv *env, jclass cls) {
	zx_reset(0);
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_reset(JNIEnv *env, jclass cls, jint type) {
	zx_reset(type);
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_step(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_poke(JNIEnv *env, jclass cls, jint addr, jbyte val) {
	if (addr >= 0x4000 && addr <= 0xFFFF)
		zx_page(addr)[addr & 0x3FFF] = (unsigned char) val;
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_renderFrame(JNIEnv *env, jclass cls, jbyte frame) {
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_getFrameTexture(JNIEnv *env, jclass cls, jbyte frame) {
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_setTapeOptions(JNIEnv *env, jclass cls, jint speed,
		jboolean flash, jboolean flashNoSmall) {
	zx.tapeSpeed = speed;
	zx.tapeFlash = flash;
	zx.tapeFlashNoSmall = flashNoSmall;
}

JNIEXPORT jboolean JNICALL Java_cz_syravio_rc_Marvin_ZxLib_loadTape(JNIEnv *env, jclass cls, jstring file, jboolean tzx) {
	long n;
	unsigned char *f = read_file(env, file, &n);
	if (!f || !tape_ok(f, n, tzx)) {
		free(f);
		return JNI_FALSE;
	}
	free(zx.tape);
	zx.tape = f;
	zx.tapeLen = n;
	zx.tapeLoaded = 1;
	/* A reset-and-load waiting in LOAD "" plays the tape put in; any other new tape stands still */
	zx.tapePlaying = zx.loadPending;
	zx.loadPending = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_setKbdMatrix(JNIEnv *env, jclass cls, jint code, jint val) {
	unsigned char bit = 1 << (code & 7);
	unsigned char *row = &zx.kbd[(code >> 8) & 7];
	*row = val ? (*row | bit) : (*row & ~bit);
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_getAudioFrame(JNIEnv *env, jclass cls, jshortArray samples) {
	jsize n = (*env)->GetArrayLength(env, samples);
	jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
	memset(s, 0, n * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, samples, s, 0);
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_setKempston(JNIEnv *env, jclass cls, jbyte status) {
	zx.kempston = (unsigned char) status;
}

/* Writes a .z80 version 3 file: 0, -1 when it can't be opened, -2 when it can't be written,
 * -4242 out of memory */
JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_saveSnapshot(JNIEnv *env, jclass cls, jstring file, jint joy) {
	static const int pages48[3][2] = { { 8, 5 }, { 4, 2 }, { 5, 0 } };
	unsigned char *b = malloc(86 + 8 * (3 + 2 * 16384));
	const char *fn;
	FILE *f;
	long n = 86;
	int i, err = 0;
	if (!b)
		return -4242;
	memset(b, 0, 86);
	memcpy(b, zx.regs, 30);
	b[6] = b[7] = 0; /* PC is in the extra header */
	b[12] &= ~0x20;
	b[29] = (b[29] & 0x3F) | (joy & 3) << 6;
	b[30] = 54;
	b[32] = zx.regs[6];
	b[33] = zx.regs[7];
	b[34] = zx.model ? 4 : 0;
	b[35] = zx.model ? zx.port7ffd : 0;
	for (i = 0; i < (zx.model ? 8 : 3); i++) {
		int bank = zx.model ? i : pages48[i][1];
		long len = z80_pack(zx.ram[bank], b + n + 3);
		b[n] = len & 0xFF;
		b[n + 1] = len >> 8;
		b[n + 2] = zx.model ? i + 3 : pages48[i][0];
		n += 3 + len;
	}
	fn = (*env)->GetStringUTFChars(env, file, NULL);
	f = fopen(fn, "wb");
	(*env)->ReleaseStringUTFChars(env, file, fn);
	if (!f)
		err = -1;
	else if ((fwrite(b, 1, n, f) != (size_t) n) | (fclose(f) != 0))
		err = -2;
	free(b);
	return err;
}

/* Returns the .z80's joystick type (0 for a .sna); -1 missing file, -2 short, -3 corrupt */
JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_loadSnapshot(JNIEnv *env, jclass cls, jstring file, jboolean z80) {
	unsigned char regs[30];
	int port = 0, model;
	long n;
	unsigned char *f = read_file(env, file, &n);
	if (!f)
		return -1;
	memset(ld_ram, 0, sizeof(ld_ram));
	model = z80 ? load_z80(f, n, regs, &port) : load_sna(f, n, regs);
	free(f);
	if (model < 0)
		return model;
	memcpy(zx.ram, ld_ram, sizeof(ld_ram));
	memcpy(zx.regs, regs, 30);
	zx.model = model;
	zx.port7ffd = model ? port : 0;
	zx.loadPending = 0;
	return z80 ? regs[29] >> 6 : 0;
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_goResetLoad(JNIEnv *env, jclass cls, jboolean go128k) {
	zx_reset(go128k);
	/* LOAD "" plays the tape in the deck, or the next one put in */
	zx.loadPending = 1;
	zx.tapePlaying = zx.tapeLoaded;
	return 0;
}
