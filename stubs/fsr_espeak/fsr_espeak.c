/*
 * Stand-in for the reader's in-process eSpeak library (libfsr_espeak), which is not in the first
 * commit. Written from service/EspeakNative.kt and its caller service/InProcTts.kt, it gives the
 * three JNI calls working bodies on Debian's libespeak-ng (package libespeak-ng-dev):
 *
 *  - init(dataPath) loads the voice data from dataPath, or from the eSpeak NG data the system holds
 *    when dataPath has no phondata (the APK's assets carry only the licence), and returns the
 *    sample rate (a positive number) or a negative eSpeak status;
 *  - speak(voice, text, wpm, pitch) synthesizes the text with that voice, rate and pitch and writes
 *    the 16-bit mono samples to an android.media.AudioTrack as they come, returning when the text
 *    is done or stop() was called (0, or the eSpeak status);
 *  - stop() ends the utterance being synthesized.
 */
#include <jni.h>
#include <espeak-ng/espeak_ng.h>
#include <espeak-ng/speak_lib.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static int ready;
static int rate;
static volatile int stopping;
static JNIEnv *speakEnv;
static jobject track;
static jmethodID trackWrite;

static int has_phondata(const char *dir)
{
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%s/phondata", dir);
    return stat(path, &st) == 0;
}

/* Hands each chunk of samples to the AudioTrack; a non-zero return ends the synthesis. */
static int on_samples(short *wav, int count, espeak_EVENT *events)
{
    (void)events;
    if (stopping) return 1;
    if (wav == NULL || count <= 0 || speakEnv == NULL || track == NULL) return 0;
    JNIEnv *env = speakEnv;
    /* 16-bit samples in the byte order of the host, as ENCODING_PCM_16BIT takes them. */
    jbyteArray a = (*env)->NewByteArray(env, count * 2);
    if (a == NULL) return 1;
    (*env)->SetByteArrayRegion(env, a, 0, count * 2, (const jbyte *)wav);
    (*env)->CallIntMethod(env, track, trackWrite, a, 0, count * 2);
    (*env)->DeleteLocalRef(env, a);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 1; }
    return stopping ? 1 : 0;
}

/* An AudioTrack in stream mode at the synthesis rate, playing. */
static int open_track(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "android/media/AudioTrack");
    if (c == NULL) { (*env)->ExceptionClear(env); return 0; }
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(IIIIII)V");
    jmethodID play = (*env)->GetMethodID(env, c, "play", "()V");
    trackWrite = (*env)->GetMethodID(env, c, "write", "([BII)I");
    if (ctor == NULL || play == NULL || trackWrite == NULL) { (*env)->ExceptionClear(env); return 0; }
    /* STREAM_MUSIC, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT, half a second of buffer (rate bytes),
     * MODE_STREAM */
    jobject t = (*env)->NewObject(env, c, ctor, 3, rate, 4, 2, rate, 1);
    if (t == NULL || (*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    track = (*env)->NewGlobalRef(env, t);
    (*env)->CallVoidMethod(env, track, play);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_bralavan_screenreader_service_EspeakNative_init(JNIEnv *env, jclass cls, jstring dataPath)
{
    (void)cls;
    if (ready) return rate;
    const char *p = dataPath ? (*env)->GetStringUTFChars(env, dataPath, NULL) : NULL;
    espeak_ng_InitializePath(p != NULL && has_phondata(p) ? p : NULL);
    if (p) (*env)->ReleaseStringUTFChars(env, dataPath, p);
    espeak_ng_STATUS s = espeak_ng_Initialize(NULL);
    if (s != ENS_OK) return -(jint)(s & 0x7fffffff);
    s = espeak_ng_InitializeOutput(ENOUTPUT_MODE_SYNCHRONOUS, 0, NULL);
    if (s != ENS_OK) return -(jint)(s & 0x7fffffff);
    espeak_SetSynthCallback(on_samples);
    rate = espeak_ng_GetSampleRate();
    if (rate <= 0 || !open_track(env)) return -1;
    ready = 1;
    return rate;
}

JNIEXPORT jint JNICALL
Java_com_bralavan_screenreader_service_EspeakNative_speak(JNIEnv *env, jclass cls, jstring voice,
        jstring text, jint wpm, jint pitch)
{
    (void)cls;
    if (!ready || text == NULL) return -1;
    stopping = 0;
    if (voice != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, voice, NULL);
        espeak_ng_SetVoiceByName(v);
        (*env)->ReleaseStringUTFChars(env, voice, v);
    }
    espeak_ng_SetParameter(espeakRATE, wpm, 0);
    espeak_ng_SetParameter(espeakPITCH, pitch, 0);
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    speakEnv = env;
    espeak_ng_STATUS s = espeak_ng_Synthesize(t, strlen(t) + 1, 0, POS_CHARACTER, 0,
            espeakCHARS_UTF8, NULL, NULL);
    speakEnv = NULL;
    (*env)->ReleaseStringUTFChars(env, text, t);
    return s == ENS_OK ? 0 : -(jint)(s & 0x7fffffff);
}

JNIEXPORT void JNICALL
Java_com_bralavan_screenreader_service_EspeakNative_stop(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    stopping = 1;
}
