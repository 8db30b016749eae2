package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LightningEars
import com.privarix.app.lightning.LtEarlyFinal
import com.privarix.app.lightning.LtUsage
import com.privarix.app.roles.assist.AssistLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

// Early-commit check: waits up to 1.5 s for the final transcript and logs whether it
// matches the endpoint transcript that was used. Cancels the pending job on timeout.
// Constructor takes the captured values (heardJob, ef, used).
internal class ListenFastFinalCheck(
    private val heardJob: Deferred<LightningEars.Heard>,
    private val ef: LtEarlyFinal,
    private val used: String,
) {
    suspend fun run() {
        // Returns null after 1500 ms instead of throwing, so a slow or stuck recognizer never
        // blocks this check.
        val later = withTimeoutOrNull(1500L) {
            heardJob.await()
        }
        // Only a timed-out job is cancelled; a completed one is left alone.
        if (later == null) heardJob.cancel()
        val t = (later as? LightningEars.Heard.Text)?.text
        val r = when {
            // Covers both the timeout and any non-Text result, which are logged alike as "none".
            t == null -> "none"
            ef.same(t, used) -> "same"
            else -> "diff"
        }
        AssistLog.mark("final_check $r len=${t?.length ?: 0}")
        LtUsage.add("stt", "early commit: final_check $r")
    }
}
