package com.bralavan.screenreader.service

/** Recognises a double tap from touch start/end times; [other] marks the current sequence unclean. */
class DoubleTapWatch(
    private val maxTouch: Long = 300,
    private val maxGap: Long = 350
) {
    private var s1 = -1L
    private var e1 = -1L
    private var s2 = -1L
    private var clean = true

    private fun reset() { s1 = -1; e1 = -1; s2 = -1; clean = true }

    fun start(t: Long) {
        // A second touch counts only if it starts within maxGap of the first touch's end and
        // nothing else happened; otherwise it begins a new sequence.
        if (e1 >= 0 && s2 < 0 && t - e1 <= maxGap && clean) s2 = t
        else { reset(); s1 = t }
    }

    fun other() { clean = false }

    /** @return true when the second touch ends a clean double tap. */
    fun end(t: Long): Boolean = when {
        s2 >= 0 -> {
            val isDoubleTap = clean && t - s2 <= maxTouch
            reset(); isDoubleTap
        }
        // A first touch longer than maxTouch, or unclean, drops the sequence.
        s1 >= 0 && t - s1 <= maxTouch && clean -> { e1 = t; false }
        else -> { reset(); false }
    }
}
