package com.bralavan.screenreader.service

/**
 * Decides what happens to an earcon the engine asks for, given the sounds the service already
 * played on its own: 1 drop it, 2 play it now (stopping the last sound), 0 play it normally.
 */
object EarconArbiter {
    /** How long an early sound (predicted earcon, double-tap click, app switch) covers a request. */
    const val COVER_NS = 800_000_000L

    private const val ACTIVATE = 2
    private const val WINDOW = 8

    fun decide(id: Int, now: Long, earlyAt: Long, earlyK: Int, dtActivateAt: Long, appChangeAt: Long): Int {
        // The double-tap click was already played for this activation.
        if (id == ACTIVATE && dtActivateAt != 0L && now - dtActivateAt < COVER_NS) return 1
        // The app-switch earcon was already played for this window change.
        if (id == WINDOW && appChangeAt != 0L && now - appChangeAt < COVER_NS) return 1
        if (earlyAt != 0L && now - earlyAt < COVER_NS) {
            // The predicted earcon was right: it has been heard already. A wrong prediction is
            // replaced by the real earcon at once.
            return if (id == earlyK) 1 else 2
        }
        return 0
    }
}
