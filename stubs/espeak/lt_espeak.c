/*
 * Stand-in for the assistant's eSpeak NG JNI library (liblt_espeak, loaded by
 * com.privarix.app.lightning.LtEspeak): the methods of EspeakNative on Debian's libespeak-ng
 * (apt-get install libespeak-ng-dev). Speech is synthesized synchronously on the calling thread
 * and each chunk of samples goes to the Java sink; stop() ends the utterance at the next chunk.
 */
#include <jni.h>
#include <stdio.h>
#include <espeak-ng/speak_lib.h>
#include <string.h>
#include <sys/stat.h>

static int rate = 0;
static volatile int stopping = 0;
static JNIEnv *cb_env;
static jobject cb_sink;
static jmethodID cb_on_audio;

static int synth_cb(short *wav, int n, espeak_EVENT *events) {
    (void) events;
    if (stopping) return 1;
    if (wav == NULL || n <= 0) return 0;
    jshortArray a = (*cb_env)->NewShortArray(cb_env, n);
    if (a == NULL) return 1;
    (*cb_env)->SetShortArrayRegion(cb_env, a, 0, n, wav);
    jboolean go = (*cb_env)->CallBooleanMethod(cb_env, cb_sink, cb_on_audio, a, rate);
    (*cb_env)->DeleteLocalRef(cb_env, a);
    if ((*cb_env)->ExceptionCheck(cb_env)) return 1;
    return go ? 0 : 1;
}

/* The sample rate (> 0) once ready; the data of dataPath when it holds phondata, else Debian's. */
JNIEXPORT jint JNICALL Java_com_privarix_app_lightning_EspeakNative_init(JNIEnv *env, jclass cls, jstring dataPath) {
    (void) cls;
    if (rate > 0) return rate;
    const char *p = dataPath ? (*env)->GetStringUTFChars(env, dataPath, NULL) : NULL;
    char parent[4096] = {0};
    const char *use = NULL;
    if (p != NULL) {
        char phon[4200];
        struct stat st;
        snprintf(phon, sizeof phon, "%s/phondata", p);
        if (stat(phon, &st) == 0) {
            /* espeak_Initialize takes the folder that holds espeak-ng-data */
            strncpy(parent, p, sizeof parent - 1);
            char *slash = strrchr(parent, '/');
            if (slash != NULL) { *slash = 0; use = parent; }
        }
    }
    rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, use, 0);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, dataPath, p);
    if (rate <= 0) { rate = 0; return -1; }
    espeak_SetSynthCallback(synth_cb);
    return rate;
}

JNIEXPORT jint JNICALL Java_com_privarix_app_lightning_EspeakNative_speak(JNIEnv *env, jclass cls, jstring text,
        jstring voiceDef, jint wpm, jint pitch, jobject sink) {
    (void) cls;
    if (rate <= 0) return -1;
    if (text == NULL || sink == NULL) return -2;
    const char *v = voiceDef ? (*env)->GetStringUTFChars(env, voiceDef, NULL) : NULL;
    if (v != NULL) {
        if (espeak_SetVoiceByName(v) != EE_OK) {
            /* an unknown variant falls back to the plain language */
            char lang[64] = {0};
            strncpy(lang, v, sizeof lang - 1);
            char *plus = strchr(lang, '+');
            if (plus != NULL) *plus = 0;
            espeak_SetVoiceByName(lang);
        }
        (*env)->ReleaseStringUTFChars(env, voiceDef, v);
    }
    espeak_SetParameter(espeakRATE, wpm, 0);
    espeak_SetParameter(espeakPITCH, pitch, 0);
    jclass sc = (*env)->GetObjectClass(env, sink);
    cb_on_audio = (*env)->GetMethodID(env, sc, "onAudio", "([SI)Z");
    if (cb_on_audio == NULL) return -3;
    cb_env = env;
    cb_sink = sink;
    stopping = 0;
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    espeak_ERROR r = espeak_Synth(t, strlen(t) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
    if (r == EE_OK) espeak_Synchronize();
    (*env)->ReleaseStringUTFChars(env, text, t);
    cb_env = NULL;
    cb_sink = NULL;
    return r == EE_OK ? 0 : -4;
}

JNIEXPORT void JNICALL Java_com_privarix_app_lightning_EspeakNative_stop(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    stopping = 1;
}
