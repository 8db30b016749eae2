/*
 * Connects Android TextToSpeech progress callbacks to one suspended coroutine, filtered by
 * utterance id. Start records the time to first audio since t0 and signals playback. Done, stop
 * and error all resume the continuation with success, and the isActive check keeps a second
 * callback from resuming it again.
 */
package com.privarix.app.lightning

import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

class PhoneUtteranceListener(
    private val id: String,
    private val voice: LightningVoice,
    private val t0: Long,
    private val cont: CancellableContinuation<Unit>,
    private val ok: Ref.BooleanRef,
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        if (id == utteranceId) {
            voice.lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000
            voice.playStarted()
        }
    }
    override fun onDone(utteranceId: String?) { if (id == utteranceId && cont.isActive) cont.resumeWith(Result.success(Unit)) }
    override fun onStop(utteranceId: String?, interrupted: Boolean) { if (id == utteranceId && cont.isActive) cont.resumeWith(Result.success(Unit)) }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) { ok.element = false; if (id == utteranceId && cont.isActive) cont.resumeWith(Result.success(Unit)) }
}
