/* Reads the core stand-in's state back for the tests (CoreProbe). */
#include "zxcore.h"

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_peek(JNIEnv *env, jclass cls, jint addr) {
	return zx_page(addr)[addr & 0x3FFF];
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_kbdRow(JNIEnv *env, jclass cls, jint row) {
	return zx.kbd[row & 7];
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_kempston(JNIEnv *env, jclass cls) {
	return zx.kempston;
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_model(JNIEnv *env, jclass cls) {
	return zx.model;
}

JNIEXPORT jboolean JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_tapePlaying(JNIEnv *env, jclass cls) {
	return zx.tapePlaying;
}

JNIEXPORT jintArray JNICALL Java_cz_syravio_rc_Marvin_CoreProbe_tapeOptions(JNIEnv *env, jclass cls) {
	jint o[3] = { zx.tapeSpeed, zx.tapeFlash, zx.tapeFlashNoSmall };
	jintArray a = (*env)->NewIntArray(env, 3);
	(*env)->SetIntArrayRegion(env, a, 0, 3, o);
	return a;
}
