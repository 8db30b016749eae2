/*
 * Bridges TextToSpeech progress callbacks to one suspended coroutine that waits on a queue of
 * utterances. Earlier ids are ignored on success, but an error on any id clears the shared ok
 * flag.
 */
package com.privarix.app.lightning

import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

// Resumes the waiting coroutine once the last queued utterance finishes, fails or is stopped.
class QueuedUtteranceListener(
    private val lastId: String,
    private val cont: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>,
    private val ok: Ref.BooleanRef,
) : UtteranceProgressListener() {
    override fun onStart(id: String?) = Unit

    override fun onDone(id: String?) {
        if (id == lastId && cont.isActive) cont.resume(Unit)
    }

    @Deprecated("A legacy callback the API still fires")
    override fun onError(id: String?) {
        ok.element = false
        // The isActive check stops a second resume, which would throw.
        if (id == lastId && cont.isActive) cont.resume(Unit)
    }

    override fun onStop(id: String?, interrupted: kotlin.Boolean) {
        // Any stopped utterance resumes the waiter, whatever its id.
        if (cont.isActive) cont.resume(Unit)
    }
}
