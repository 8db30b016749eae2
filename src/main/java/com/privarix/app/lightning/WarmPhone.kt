/*
 * Prepares the phone text-to-speech engine when none is cached. Records which engine package it
 * was built for, and whether it became ready within 8 s. A blank name selects the default engine.
 */
package com.privarix.app.lightning

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Creates and initialises the phone TTS engine if none exists yet.
 */
internal suspend fun LightningVoice.warmPhone() {
    if (tts != null) return
    val eng = s.phoneEngine
    val ready = CompletableDeferred<Boolean>()
    tts = TextToSpeech(
        c.applicationContext,
        TtsInitListener(ready, 2),
        eng.takeIf { !it.isBlank() },
    )
    ttsEngine = eng
    ttsReady = withTimeoutOrNull(8_000) { ready.await() } ?: false
}
