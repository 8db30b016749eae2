package com.privarix.app.lightning.live

/**
 * Weighs the frames heard during a barge duck to decide when the boost may
 * be released. Pure accumulator — fed with frame verdicts, so the weighing
 * needs no audio and no clock.
 *
 * A frame counts as strong when it is both voiced and confident; besides the
 * totals, a rolling window of the last [RECENT] frames tracks recent strong ones.
 */
class DuckQuiet {
    var frames = 0; private set
    var his = 0; private set
    var strong = 0; private set
    private val recent = BooleanArray(RECENT)
    private var rp = 0
    private var recentStrong = 0
    /** How many times the owner released the boost. */
    var released = 0; private set

    /**
     * @param confident whether the frame is confident as well; defaults to [voiced].
     */
    fun feed(voiced: Boolean, confident: Boolean = voiced) {
        frames++
        if (voiced) his++
        val s = voiced && confident
        if (s) strong++
        if (recent[rp]) recentStrong--
        recent[rp] = s
        if (s) recentStrong++
        rp = (rp + 1) % RECENT
    }

    /** The owner actually made the boost quieter for this burst. */
    fun noteReleased() { released++ }

    /**
     * True when the current frame is not voiced, at least [MIN_FRAMES] frames
     * were seen, and either the quiet gap reached [QUIET_MS] with fewer than
     * [STRONG_KEEP] strong frames, or a [manual] barge's gap reached
     * [MANUAL_MS] with no strong frame in the recent window.
     */
    fun quietRelease(quietMs: Long, voiced: Boolean, manual: Boolean = false): Boolean =
        !voiced && frames >= MIN_FRAMES &&
            ((quietMs >= QUIET_MS && strong < STRONG_KEEP) ||
                (manual && quietMs >= MANUAL_MS && recentStrong == 0))

    /**
     * Leaves released untouched, so it keeps counting releases across bursts.
     */
    fun reset() {
        frames = 0; his = 0; strong = 0
        recent.fill(false); rp = 0; recentStrong = 0
    }

    companion object {
        const val RECENT = 20        // rolling window of recent frames
        const val QUIET_MS = 700L
        // A manual barge may release despite earlier strong frames, after a longer gap
        const val MANUAL_MS = 1000L
        /**
         * At 25 frames the 20-frame window has filled at least once.
         */
        const val MIN_FRAMES = 25    // below this, nothing qualifies
        const val STRONG_KEEP = 3    // fewer strong frames than this still allow a release
    }
}
