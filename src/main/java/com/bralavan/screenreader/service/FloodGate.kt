package com.bralavan.screenreader.service

/**
 * Accessibility-event flood control: at most [budget] dispatches per [windowMs].
 * Overflow is dropped and counted in [dropped].
 */
class FloodGate(
    private val budget: Int = 24,
    private val windowMs: Long = 250L,
) {
    private var start = Long.MIN_VALUE
    private var used = 0
    var dropped = 0L
        private set

    fun allow(now: Long): Boolean {
        // This is a fixed window, not a sliding one. The first call, or any call 250 ms or more
        // after the window opened, starts a new window. With the defaults, the 25th call inside
        // one window is dropped.
        if (start == Long.MIN_VALUE || now - start >= windowMs) { start = now; used = 0 }
        if (used >= budget) { dropped++; return false }
        used++
        return true
    }
}
