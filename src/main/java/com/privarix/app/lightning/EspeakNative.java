/*
 * Declares static native calls to initialise, speak and stop. This class loads no native library,
 * so one must already be loaded before any call.
 */
package com.privarix.app.lightning;

/** JNI bindings for espeak-ng. */
public final class EspeakNative {
    public static final int $stable = 0;
    public static final EspeakNative INSTANCE = new EspeakNative();

    public interface Sink { boolean onAudio(short[] samples, int sampleRate); }

    private EspeakNative() {}

    public static final native int init(String dataPath);

    public static final native int speak(String text, String voiceDef, int speedWpm, int pitchPct, Sink sink);

    public static final native void stop();
}
