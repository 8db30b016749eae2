/*
 * Speaks a list of text and voice pairs as one batch on the phone text-to-speech engine,
 * suspending until the batch's last utterance finishes, errors or times out. A cached engine is
 * reused unless the configured engine changed; otherwise a new one is built and its readiness
 * awaited for up to 8 s. All utterance IDs share one prefix taken from System.nanoTime, and only
 * the last ID resumes the coroutine. Audio focus is abandoned in a finally block.
 */
package com.privarix.app.lightning

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.privarix.app.roles.assist.AssistMediaHold
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

/**
 * Speaks the queued items in sequence with the phone TTS engine, inserting a silence gap whenever the
 * speaker's voice changes. Returns false if the engine is not ready or speaking fails.
 */
internal suspend fun LightningVoice.speakCastQueuedOk(
    items: List<Pair<String, LtCast.Voice?>>,
): Boolean {
    try {
        val phoneEngine = s.phoneEngine
        // A cached engine built for a different engine package is shut down, so the run block
        // below builds a fresh one.
        if (tts != null && ttsEngine != phoneEngine) {
            try { tts?.shutdown() } catch (_: Exception) {}
            tts = null
        }
        val engine = tts ?: run {
            val ready = CompletableDeferred<Boolean>()
            tts = TextToSpeech(
                c.applicationContext,
                TtsInitListener(ready, 1),
                phoneEngine.takeIf { !it.isBlank() },
            )
            ttsEngine = phoneEngine
            // A timeout yields false, which the branch below handles the same way as a failed
            // init.
            ttsReady = withTimeoutOrNull(8_000) { ready.await() } ?: false
            tts!!
        }
        val base: Float
        val lastId: String
        if (ttsReady == true) {
            engine.setAudioAttributes(attrs)
            base = if (s.voiceEngine() == "phone") s.ttsSpeed("phone") else s.speed
            val batchId = System.nanoTime()
            // Example: three items with batch 42 give lastId ltq42_2, the only ID the listener
            // waits for.
            lastId = "ltq${batchId}_${items.size - 1}"
        } else {
            // Clearing tts means the next call builds a new engine instead of reusing this one.
            tts = null
            try { engine.shutdown() } catch (_: Exception) {}
            return false
        }

        var ok = true

        try {
            if (!AssistMediaHold.holding) {
                am.requestAudioFocus(focus)
            }
        } catch (_: Throwable) {
        }

        // Example: 40 characters in total allow 8000 + 40 × 125 = 13000 ms; on timeout the block
        // returns null and ok keeps its value.
        try {
            // Allow roughly 125 ms per character on top of a fixed 8 s margin.
            withTimeoutOrNull((8_000L + items.sumOf { it.first.length.toLong() } * 125L)) {
                suspendCancellableCoroutine<Unit> { cont ->
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) {}
                        override fun onDone(id: String?) {
                            if (id == lastId && cont.isActive) cont.resume(Unit)
                        }
                        @Deprecated("Deprecated in Java", ReplaceWith("Unit"))
                        override fun onError(id: String?) {
                            // Only an error on the final ID resumes the coroutine, and it marks
                            // the batch as failed.
                            if (id == lastId && cont.isActive) { ok = false; cont.resume(Unit) }
                        }
                        override fun onError(id: String?, it: Int) {
                            if (id == lastId && cont.isActive) { ok = false; cont.resume(Unit) }
                        }
                    })
                    // Example: ltq42_2 becomes ltq42, so gaps and items share the batch prefix.
                    val prefix = lastId.substringBeforeLast('_')
                    items.forEachIndexed { i, (text, voice) ->
                        val ar = LtNorm.isArabic(text)
                        // A 300 ms silent gap is queued whenever the voice name differs from the
                        // previous item's, including a switch between null and a named voice.
                        if (i > 0 && items[i - 1].second?.name != voice?.name) {
                            engine.playSilentUtterance(300L, TextToSpeech.QUEUE_ADD, prefix + "_g" + i)
                        }
                        // setLanguage returns a negative code when the locale is missing or
                        // unsupported, so the device default is tried instead.
                        if (engine.setLanguage(if (ar) Locale("ar") else Locale.US) < 0) {
                            engine.setLanguage(Locale.getDefault())
                        }
                        if (voice == null) {
                            // Items without a cast voice use the saved phone voice for the text's
                            // script, but only if one is set and the engine lists it.
                            val chosen = s.phoneVoice(if (ar) "ar" else "en").takeIf { !it.isBlank() }
                            if (chosen != null) {
                                try {
                                    voicesOf(engine).firstOrNull { it.name == chosen }?.let { engine.voice = it }
                                } catch (_: Exception) {}
                            }
                        }
                        applyCastVoice(engine, if (ar) "ar" else "en", voice)
                        engine.setSpeechRate((voice?.speed ?: 1f) * base)
                        engine.setPitch(voice?.pitch ?: 1f)
                        // The first item flushes anything already queued; later items append so
                        // the batch plays in order.
                        val queueMode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                        val result = engine.speak(text, queueMode, Bundle(), prefix + "_" + i)
                        if (result != TextToSpeech.SUCCESS) ok = false
                    }
                    // Restores the default pitch and base rate once all items are queued.
                    engine.setPitch(1f)
                    engine.setSpeechRate(base)
                    // If the timeout or the caller cancels, queued speech is stopped.
                    cont.invokeOnCancellation { engine.stop() }
                }
            }
        } finally {
            try {
                am.abandonAudioFocusRequest(focus)
            } catch (_: Throwable) {
            }
        }

        return ok
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        return false
    }
}
