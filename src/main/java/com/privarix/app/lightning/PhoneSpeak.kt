package com.privarix.app.lightning

import android.os.Bundle
import android.speech.tts.TextToSpeech
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

// Speaks (or captures) one utterance and suspends until the engine reports on it.
internal class PhoneSpeak(
    private val engine: TextToSpeech,
    private val voice: LightningVoice,
    private val text: String,
    private val ok: Ref.BooleanRef,
) {
    /**
     * Resumes at most once: every resume checks isActive, since listener callbacks and the failure
     * path can both fire.
     */
    suspend fun run(): Unit = suspendCancellableCoroutine<Unit> { cont ->
        val uid = "lt${System.nanoTime()}"
        val started = System.nanoTime()

        // The listener is installed before speak or synthesize, so a fast completion callback is
        // not missed.
        engine.setOnUtteranceProgressListener(
            PhoneUtteranceListener(uid, voice, started, cont, ok))

        // With a capture set, synthesize into its wav file instead of speaking aloud.
        // A non-zero return is a failure: mark it and resume at once.
        val rc = voice.capture?.let { cap ->
            cap.wavFile = true
            engine.synthesizeToFile(text, Bundle(), cap.file, uid)
        } ?: engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), uid)
        // On a failed start no callback is expected, so the coroutine is resumed here rather than
        // left waiting.
        if (rc != TextToSpeech.SUCCESS) {
            ok.element = false
            if (cont.isActive) cont.resume(Unit)
        }
        // Cancelling the wait also halts whatever the engine is currently speaking.
        cont.invokeOnCancellation {
            try { engine.stop() } catch (_: Exception) { }
        }
    }
}
