package com.privarix.app.lightning

import android.speech.tts.TextToSpeech

// Waits for the TTS engine to become ready.
internal class EngineReady(
    private val ready: kotlinx.coroutines.Deferred<TextToSpeech>,
) {
    /**
     * Suspends until the engine is ready; if the deferred failed, await rethrows that failure.
     */
    suspend fun run(): TextToSpeech? = ready.await()
}
