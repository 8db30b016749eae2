package com.bralavan.screenreader.service

/**
 * JNI bindings of the in-process eSpeak-ng library (libfsr_espeak) that InProcTts loads. The
 * library must be loaded before the first call, or the calls throw UnsatisfiedLinkError.
 */
object EspeakNative {
    /** Loads the voice data under dataPath; a positive result (the sample rate) means ready. */
    @JvmStatic external fun init(dataPath: String): Int

    /** Speaks text with the voice at speedWpm and pitchPct (0..99); returns when done or stopped. */
    @JvmStatic external fun speak(voice: String, text: String, speedWpm: Int, pitchPct: Int): Int

    /** Ends the utterance being spoken. */
    @JvmStatic external fun stop()
}
