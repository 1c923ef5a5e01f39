/*
 * Stand-in for the app's native emulator core, libZXAndroid (Z80, ULA, sound, tape player and
 * screen renderer), which can't be had. It emulates no CPU, draws nothing and plays silence.
 * What the app hands it, it keeps for real: memory (48k, or the eight 128k banks), registers
 * as loaded, the model, the keyboard matrix, the Kempston byte, tape options and the tape.
 */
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
	return JNI_FALSE;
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

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_saveSnapshot(JNIEnv *env, jclass cls, jstring file, jint joy) {
	return -1;
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_loadSnapshot(JNIEnv *env, jclass cls, jstring file, jboolean z80) {
	return -1;
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_goResetLoad(JNIEnv *env, jclass cls, jboolean go128k) {
	zx_reset(go128k);
	zx.tapePlaying = zx.tapeLoaded;
	return 0;
}
