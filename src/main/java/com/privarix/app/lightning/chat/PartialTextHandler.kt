/*
 * Records each changed partial transcript into refs shared with ListenFastWatchLoop, which
 * measures silence from the stored timestamp; repeated identical partials leave the timestamp
 * untouched, so silence keeps accumulating.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref

// Class-scope implementation of the partial-transcript callback. Receives the
// shared Ref objects explicitly.
internal class PartialTextHandler(
    private val last: Ref.ObjectRef<String>,
    private val at: Ref.LongRef,
    private val earlyLogged: Ref.BooleanRef,
) : (String) -> Unit {
    override fun invoke(h: String) {
        if (h != last.element) {
            if (last.element.isEmpty()) {
                LtLat.mark("first_partial")
                AssistLog.mark("partial")
            }
            last.element = h
            at.element = System.currentTimeMillis()
            // Clearing this lets the watch loop log its connector wait once more for the new
            // partial.
            earlyLogged.element = false
            AssistLog.audioHint(h.length)
        }
    }
}
