/*
 * Part of the stand-in for the app's native emulator core: the POKE database. It reads the
 * pokedb.bin asset, a text file of lines up to its first zero byte:
 *   G|game name|description
 *   P|POKE name|description|address,value|address,value...   (a POKE of the game above)
 * Other lines are skipped. Game ids are the games' places in the file, from 0.
 */
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "zxcore.h"
#include "cz_syravio_rc_Marvin_ZxLib.h"

typedef struct { char *name, *desc, *pairs; } Poke;
typedef struct { char *name, *desc; int firstPoke, pokeCount; } Game;

static char *text;
static Game *games;
static Poke *pokes;
static int gameCount, pokeCount;

/* Cuts s at the first '|' and returns what follows it, or NULL when there is none */
static char *field(char *s) {
	char *bar = s ? strchr(s, '|') : NULL;
	if (!bar)
		return NULL;
	*bar = 0;
	return bar + 1;
}

JNIEXPORT jint JNICALL Java_cz_syravio_rc_Marvin_ZxLib_loadPokeDB(JNIEnv *env, jclass cls, jbyteArray data, jint size) {
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	int len = 0, lines = 1;
	char *line, *next;
	while (len < size && b[len])
		len++;
	free(text);
	free(games);
	free(pokes);
	text = malloc(len + 1);
	memcpy(text, b, len);
	text[len] = 0;
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	for (int i = 0; i < len; i++)
		lines += text[i] == '\n';
	games = malloc(lines * sizeof(Game));
	pokes = malloc(lines * sizeof(Poke));
	gameCount = pokeCount = 0;
	for (line = text; line; line = next) {
		next = strchr(line, '\n');
		if (next)
			*next++ = 0;
		line[strcspn(line, "\r")] = 0;
		if (!strncmp(line, "G|", 2)) {
			Game *g = &games[gameCount++];
			g->name = line + 2;
			g->desc = field(g->name);
			if (!g->desc)
				g->desc = "";
			g->firstPoke = pokeCount;
			g->pokeCount = 0;
		} else if (!strncmp(line, "P|", 2) && gameCount > 0) {
			Poke *p = &pokes[pokeCount++];
			p->name = line + 2;
			p->desc = field(p->name);
			p->pairs = field(p->desc);
			if (!p->desc)
				p->desc = "";
			games[gameCount - 1].pokeCount++;
		}
	}
	return gameCount;
}

static int contains(const char *s, const char *part) {
	for (; *s; s++) {
		int i = 0;
		while (part[i] && tolower((unsigned char) s[i]) == tolower((unsigned char) part[i]))
			i++;
		if (!part[i])
			return 1;
	}
	return !*part;
}

JNIEXPORT jintArray JNICALL Java_cz_syravio_rc_Marvin_ZxLib_findPokes(JNIEnv *env, jclass cls, jstring name) {
	const char *part = (*env)->GetStringUTFChars(env, name, NULL);
	jint *ids = malloc((gameCount + 1) * sizeof(jint));
	int n = 0;
	for (int i = 0; i < gameCount; i++)
		if (contains(games[i].name, part))
			ids[n++] = i;
	(*env)->ReleaseStringUTFChars(env, name, part);
	jintArray result = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, result, 0, n, ids);
	free(ids);
	return result;
}

static void setString(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
	(*env)->SetObjectField(env, obj, f, value);
}

JNIEXPORT jboolean JNICALL Java_cz_syravio_rc_Marvin_ZxLib_getPokeGame(JNIEnv *env, jclass cls, jint id, jobject game) {
	if (id < 0 || id >= gameCount)
		return JNI_FALSE;
	Game *g = &games[id];
	jclass str = (*env)->FindClass(env, "java/lang/String");
	jobjectArray names = (*env)->NewObjectArray(env, g->pokeCount, str, NULL);
	jobjectArray descs = (*env)->NewObjectArray(env, g->pokeCount, str, NULL);
	for (int i = 0; i < g->pokeCount; i++) {
		Poke *p = &pokes[g->firstPoke + i];
		(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, p->name));
		(*env)->SetObjectArrayElement(env, descs, i, (*env)->NewStringUTF(env, p->desc));
	}
	setString(env, game, "name", "Ljava/lang/String;", (*env)->NewStringUTF(env, g->name));
	setString(env, game, "desc", "Ljava/lang/String;", (*env)->NewStringUTF(env, g->desc));
	setString(env, game, "pokeNames", "[Ljava/lang/String;", names);
	setString(env, game, "pokeDescs", "[Ljava/lang/String;", descs);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cz_syravio_rc_Marvin_ZxLib_activatePoke(JNIEnv *env, jclass cls, jint gameId, jint poke) {
	if (gameId < 0 || gameId >= gameCount || poke < 0 || poke >= games[gameId].pokeCount)
		return;
	char *s = pokes[games[gameId].firstPoke + poke].pairs;
	while (s) {
		char *end;
		long addr = strtol(s, &end, 10);
		if (*end == ',' && addr >= 0x4000 && addr <= 0xFFFF)
			zx_page(addr)[addr & 0x3FFF] = (unsigned char) strtol(end + 1, NULL, 10);
		s = strchr(s, '|');
		if (s)
			s++;
	}
}
