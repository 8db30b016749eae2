package com.privarix.app.lightning

import android.speech.tts.TextToSpeech
import kotlin.jvm.functions.Function1

// Stops the TTS engine when the waiting coroutine is cancelled.
internal class StopEngineOnCancel(
    private val engine: TextToSpeech,
) : Function1<Throwable, kotlin.Unit> {
    /**
     * Any exception from stop is swallowed, so the cancellation path never throws; the cause is
     * unused.
     */
    override fun invoke(e: Throwable) {
        try {
            engine.stop()
        } catch (ignored: Exception) {
        }
    }
}
