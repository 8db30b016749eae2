package com.privarix.app.lightning.live

import java.util.Locale

/**
 * Confirms a barge-in that the local VAD heard while the output was ducked, then flushes
 * the pending effects and stops the live effect output.
 */
internal fun LiveService.bargeAfterDuck(fdb: Double, lvl: Double) {
    // Zero means no barge-in is pending, so nothing is confirmed, flushed or stopped.
    if (bargeAt != 0L) {
        bargeConfirmed("his voice under the duck (local VAD ${"%.0f".format(Locale.US, fdb)} dB over ${"%.0f".format(Locale.US, lvl)} dB)")
        flushFx("barge-in")
        try { liveFx?.stop() } catch (_: Exception) {}
    }
}
