/*
 * Runs one voice turn for the controller: it silences playback, enters LISTENING, optionally plays
 * a mic cue, then picks a recognizer. With the Groq setting and a key, it hands off to whisper.
 * Otherwise Gemini audio, when active, records a WAV and transcribes it, dropping to the phone
 * recognizer if no text comes back. Phone results go to handle, and failures may try whisper, then
 * system STT, then an error report. The state field moves among LISTENING, THINKING and READY,
 * while partial carries live text and is cleared in finally blocks.
 */
package com.privarix.app.lightning

import android.speech.SpeechRecognizer
import com.privarix.app.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One Talk turn: speak the mic cue, record, transcribe, and hand the text to [LightningController.handle].
 */
suspend fun LightningController.talk(fromBarge: Boolean) {
    voice.stop()
    sfx.stop()
    state = LightningController.State.LISTENING
    partial = ""
    if (!fromBarge) {
        // Skipped on barge-in. Cue failures are swallowed, but cancellation is rethrown so the
        // coroutine still stops.
        try { LtMicCue.play(act, LtMicCue.kindFor(s.micCue), lang(), voice) { partial = it } } catch (e: CancellationException) { throw e } catch (e: Exception) { }
    }
    val gemEars = s.stt == "groq" && s.hasSttKey() || geminiEars()
    // Both cloud paths wait for the cue to finish before recording.
    if (gemEars) LtMicCue.awaitEnd()

    // The ear is the user's choice, with an automatic fallback.
    if (s.stt == "groq" && s.hasSttKey()) {
        whisper(null)
        return
    }
    if (geminiEars()) {
        val wav = try {
            partial = str(R.string.lt_listening)
            LtWhisper.record()
        } finally { partial = "" }
        // An empty recording means no speech was heard, while a null one goes straight to the
        // phone recognizer.
        if (wav != null && wav.isEmpty()) {
            state = LightningController.State.READY
            quietNoInput("Gemini audio: no speech")
            return
        }
        if (wav != null) {
            state = LightningController.State.THINKING
            val heard = withContext(Dispatchers.Default) {
                LtStt.gemini(s.key(LtProviders.P.GEMINI) ?: "", LtWhisper.wav(wav), LtStt.hints(act), listOf(s.model(LtProviders.P.GEMINI)))
            }
            if (heard != null) {
                handle(heard)
                return
            }
            note("Gemini audio: no text -> phone recognizer")
            state = LightningController.State.LISTENING
        }
    }
    // partial is cleared even if listen throws or is cancelled.
    when (val r = try { ears.listen(lang()) { partial = it } } finally { partial = "" }) {
        is LightningEars.Heard.Text -> {
            handle(r.text)
            return
        }
        is LightningEars.Heard.Unavailable -> {
            state = LightningController.State.READY
            // Whisper counts only when the fallback is enabled and it returns true. Otherwise
            // system STT is tried, and the error is shown last.
            if (whisperFallback() && whisper("speech recognition service missing")) return
            if (!systemStt(lang())) problem(R.string.lt_stt_unavailable, "speech recognition service missing")
            return
        }
        is LightningEars.Heard.Error -> {
            state = LightningController.State.READY
            // No match, speech timeout and missing permission are not handed to the fallback.
            val retryable = r.code !in setOf(SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            // For the remaining codes, the whisper reason string names the code, and heardError
            // reports the code if whisper doesn't succeed.
            if (retryable && whisperFallback() && whisper("speech recognizer error ${r.code} (${sttName(r.code)})")) return
            heardError(r.code)
            return
        }
        else -> {}
    }
}
