/*
 * Counts consecutive voiced frames and reports holding for holdMs after the latest frame in a run
 * of at least RUN; any unvoiced frame restarts the count.
 */
package com.privarix.app.lightning.live

/** Holds for [holdMs] after [RUN] consecutive voiced frames. */
class FxHold(private val holdMs: Long = HOLD_MS) {
    /**
     * Half of Long.MIN_VALUE keeps now - lastVoice from overflowing, so holding stays false until
     * a run reaches RUN.
     */
    @Volatile private var lastVoice = Long.MIN_VALUE / 2; @Volatile private var run = 0
    companion object { const val HOLD_MS = 700L; const val RUN = 3 }

    fun frame(now: Long, voiced: Boolean) {
        if (voiced) { run++; if (run >= RUN) lastVoice = now } else run = 0
    }
    fun holding(now: Long): Boolean = now - lastVoice < holdMs
    fun reset() { lastVoice = Long.MIN_VALUE / 2; run = 0 }
}
