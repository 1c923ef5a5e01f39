/*
 * Part of the stand-in for the app's native emulator core: the POKE database.
 */
#include "zxcore.h"
#include "cz_syravio_rc_Marvin_ZxLib.h"

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_loadPokeDB(JNIEnv *env, jclass cls, jbyteArray data, jint size) {
	return 0;
}

JNIEXPORT jintArray JNICALL Java_cz_syravio_rc_Marvin_ZxLib_findPokes(JNIEnv *env, jclass cls, jstring name) {
	return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_cz_syravio_rc_Marvin_ZxLib_getPokeGame(JNIEnv *env, jclass cls, jint id, jobject game) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_activatePoke(JNIEnv *env, jclass cls, jint gameId, jint poke) {
}
