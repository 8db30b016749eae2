package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtEarlyFinal
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtMood
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

// Endpoint watch loop: polls every 40 ms once a partial exists and fires after earlyMs
// of silence, or after fullMs when the partial ends on a connector; a soft cap fires at
// fullMs + 1200 ms. On firing it stops listening and completes `early` with the partial.
// (last, at, fullMs, earlyMs, earlyLogged, ef, service, early) are the captured values.
internal class ListenFastWatchLoop(
    private val last: Ref.ObjectRef<String>,
    private val at: Ref.LongRef,
    private val fullMs: Long,
    private val earlyMs: Long,
    private val earlyLogged: Ref.BooleanRef,
    private val ef: LtEarlyFinal,
    private val service: VoiceChatService,
    private val early: CompletableDeferred<String>,
) {
    suspend fun run() {
        // Nothing fires before any partial arrives; blank text keeps the loop polling every 40 ms.
        delay(40); while (true) {
            if (last.element.isNotBlank()) {
                val since = System.currentTimeMillis() - at.element
                val endsConn = LtMood.endsWithConnector(last.element)
                // A trailing connector suggests more speech, so the longer fullMs applies; for
                // example earlyMs 600 and fullMs 1500 wait 1.5 s after "and".
                if (since >= if (endsConn) fullMs else earlyMs) {
                    // Logged once per partial; a new partial clears earlyLogged.
                    if (endsConn) { if (!earlyLogged.element) { earlyLogged.element = true; AssistLog.mark("endpoint_wait_connector ms=$since") } }
                    else { AssistLog.mark("endpoint_early ms=$since") }
                    LtLat.mark("speech_end"); finish(); early.complete(last.element); break
                }
                // With fullMs 1500, fires at 2700 ms of silence; only reached when the threshold
                // above has not already fired.
                if (since >= fullMs + 1200L) {
                    AssistLog.mark("endpoint_soft_cap ms=$since"); finish(); early.complete(last.element); break
                }
            }
            delay(40)
        }
    }
    private fun finish() {
        // Commits early only when the feature flag is on; listening stops either way.
        if (ef.ON) service.ears.commitEarly()
        service.ears.stopListening()
    }
}
