package com.bralavan.screenreader.service

import android.speech.tts.TextToSpeech

/** Rules for rebuilding a TTS engine that failed or went silent. */
object SpeechWatch {
    /** Minimum time between two engine rebuilds. */
    const val REINIT_GAP_MS = 5_000L

    /** Errors after which the engine connection cannot be used any more. */
    fun fatal(errorCode: Int): Boolean =
        errorCode == TextToSpeech.ERROR_SERVICE || errorCode == TextToSpeech.ERROR_NOT_INSTALLED_YET

    /** True when the last rebuild is long enough ago (or there was none). */
    fun shouldReinit(now: Long, lastReinit: Long): Boolean =
        lastReinit == 0L || now - lastReinit >= REINIT_GAP_MS
}
