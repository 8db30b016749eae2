package com.privarix.app.lightning.chat

import com.privarix.app.lightning.live.LtMic

/**
 * Pure core of barge-in: composes the barge-in detector, the hold cap and the
 * per-reply statistics for each capture frame, without touching AudioRecord.
 */
class ChatBargeCore {
    companion object {
        /** Pre-roll frames kept before the barge trigger. */
        const val PRE_FRAMES = 20
        /** Frames after the trigger whose mic audio is ignored. */
        val IGNORE_FRAMES = 8
    }

    val barge = LtMic.BargeIn()
    private val cap = LtMic.GateCap()
    val stats = LtMic.ReplyStats()
    /** Frames held back from barge-in since the last [newReply] or [newSession]. */
    var held = 0
        private set

    /**
     * One capture frame; returns whether barge-in fires. The frame is held back from
     * barge-in when [force] is set, or when [ducked] or [ducking] is set and the hold
     * cap does not let it through.
     */
    fun feed(
        rms: Double,
        speechLike: Boolean,
        force: Boolean,
        ducked: Boolean,
        ducking: Boolean,
        noHope: Boolean,
    ): Boolean {
        val hold = ducked || ducking
        val passed = cap.feed(rms, speechLike, hold, barge)
        // Force always holds the frame; a ducked or ducking frame is held only when the hold cap
        // did not pass it.
        val heldFrame = force || (hold && !passed)
        if (heldFrame) held++
        if (speechLike) stats.frame(rms, barge.threshold, barge.echo, barge.noise, heldFrame)
        return barge.feed(rms, speechLike, heldFrame, noHope)
    }

    /**
     * Fully resets detector, hold cap and statistics between replies, unlike newSession.
     */
    fun newReply() {
        barge.reset()
        cap.reset()
        stats.reset()
        held = 0
    }

    /** New voice session: starts a new session in the detector and the hold cap
     *  instead of resetting them, and clears the statistics and held count. */
    fun newSession() {
        barge.newSession()
        cap.newSession()
        stats.reset()
        held = 0
    }

    /**
     * Confirms a barge-in candidate: counts frames louder than the need level
     * (the base, or the peak less [KEEP_DB], whichever is higher) within a fixed
     * window of [FRAMES] frames.
     */
    class DuckConfirm(base: Double, peak: Double = base) {
        companion object {
            const val FRAMES = 10
            /** Margin below the peak that still counts as loud. */
            const val KEEP_DB = 5.0
            /** Loud frames needed to confirm. */
            const val NEED = 7
        }
        var frames = 0
            private set
        var over = 0
            private set
        /**
         * Example: base 40 and peak 50 give need 45; base 48 and peak 50 give need 48.
         */
        private val need = Math.max(base, peak - KEEP_DB)

        /** true = confirmed, false = rejected, null = keep listening. */
        fun feed(rms: Double, echoing: Boolean = false): Boolean? {
            // Frames keeps counting on later calls; once decided, the result never returns to
            // null.
            frames++
            if (rms > need && !echoing) over++
            return when {
                // Confirmation is checked before the window end, so a seventh loud frame on the
                // tenth frame still confirms.
                over >= NEED -> true
                frames >= FRAMES -> false
                else -> null
            }
        }
    }
}
