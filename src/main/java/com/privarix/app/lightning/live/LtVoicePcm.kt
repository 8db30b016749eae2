/*
 * Sets the timing rules for voice output. Jitter is an object, so its single adaptive pre-buffer
 * target is shared by every reply in the process. Gaps and underruns raise that target, and runs
 * of healthy bursts lower it. Gaps is a class, so each instance tracks its own open turn, its
 * epoch and the silences inside the turn. Tail answers when playback has reached the padding and
 * when a starve is just the reply draining. Gaps.resumed returns gaps in the same milliseconds
 * that Jitter.onGap takes.
 */
package com.privarix.app.lightning.live

/**
 * The rules of Live's voice output ([VoiceWriter]): how much reply audio is buffered before the
 * track plays ([Jitter]), which silences count as gaps in the reply ([Gaps]), and when the
 * reply's tail has played out ([Tail]).
 */
object LtVoicePcm {

    /**
     * Adaptive pre-buffer: a reply starts, or resumes after starving, once [targetMs] of audio is
     * queued. Gaps and underruns raise the target; healthy bursts lower it slowly.
     */
    object Jitter {
        /**
         * The target stays within BASE_MS to MAX_MS. Each underrun or healthy run moves it by
         * STEP_MS.
         */
        const val BASE_MS = 120L
        const val MAX_MS = 600L
        const val STEP_MS = 60L
        /** A starved writer never waits longer than this for the target. */
        const val MAX_WAIT_MS = 400L
        /** Healthy bursts in a row before the target drops by one step. */
        const val HEALTHY_RUN = 20

        @Volatile var targetMs = BASE_MS
            private set
        @Volatile private var healthy = 0

        /** A starved writer may write again: the target is queued, or it waited long enough. */
        fun ready(queuedMs: Long, waitedMs: Long, hasTurn: Boolean): Boolean =
            queuedMs >= (if (hasTurn) targetMs else targetMs / 2) || waitedMs >= MAX_WAIT_MS

        /**
         * An armed track may start: the target is written, or nothing more is queued
         * ([teardownPending]) and something was written, so the rest can drain.
         */
        fun startNow(armFrames: Long, rate: Int, teardownPending: Boolean): Boolean {
            if (armFrames <= 0L) return false
            // Converts frames to milliseconds, with the rate clamped to at least 1 so the division
            // cannot be by zero. For example, 2880 frames at 24000 Hz is 120 ms, which meets the
            // base target.
            val ms = armFrames * 1000L / rate.coerceAtLeast(1)
            return ms >= targetMs || teardownPending
        }

        /** The reply starved for [ms]: the target grows to cover such a gap. */
        fun onGap(ms: Long) {
            healthy = 0
            // Only ever raises the target. At target 120, a 250 ms gap gives 250, a 900 ms gap
            // gives the 600 cap, and a 90 ms gap leaves 120.
            targetMs = maxOf(targetMs, minOf(MAX_MS, ms))
        }

        fun onUnderrun() {
            healthy = 0
            targetMs = minOf(MAX_MS, targetMs + STEP_MS)
        }

        fun onHealthy() {
            // Counts healthy bursts in a row, and onGap and onUnderrun reset the count. The 20th
            // burst lowers the target by one step, for example from 240 to 180, and restarts the
            // count.
            if (++healthy < HEALTHY_RUN) return
            healthy = 0
            targetMs = maxOf(BASE_MS, targetMs - STEP_MS)
        }

        fun reset() { targetMs = BASE_MS; healthy = 0 }
    }

    /**
     * Silences inside a reply: the time from the last write of a turn until audio arrives
     * again. A flush, the turn's end and the tail padding close the turn, so silences after
     * them are not gaps. [epoch] changes with each, and writes of an older epoch do not count.
     */
    class Gaps {
        @Volatile var epoch = 0
            private set
        private var inTurn = false
        private var lastWriteAt = 0L
        private var emptySince = 0L
        @Volatile var queued = 0
            private set

        fun enqueue() { queued++ }

        fun wrote(now: Long, ep: Int) {
            // Ignores writes tagged with an epoch from before the last turnDone or flush, so they
            // cannot reopen a closed turn.
            if (ep != epoch) return
            inTurn = true
            lastWriteAt = now
            emptySince = 0L
        }

        /** The queue was empty at a poll: a silence inside the turn starts at the last write. */
        fun idle() {
            // Only the first empty poll after a write sets the start, and it uses the write time
            // rather than the poll time.
            if (inTurn && emptySince == 0L && lastWriteAt > 0L) emptySince = lastWriteAt
        }

        /** Audio arrived again; the gap it ended in ms, or 0 when there was none. */
        fun resumed(now: Long): Long {
            val since = emptySince
            emptySince = 0L
            // For example, a write at 1000, an empty poll at 1050 and audio at 1300 give 300. The
            // result is 0 outside a turn or when no empty poll came since the last write.
            return if (inTurn && since > 0L) (now - since).coerceAtLeast(0L) else 0L
        }

        fun tailArrived() { close() }

        fun turnDone() { close(); epoch++ }

        /**
         * Also clears lastWriteAt, so idle cannot start a silence until a new write arrives.
         */
        fun flush() { close(); lastWriteAt = 0L; queued = 0; epoch++ }

        private fun close() { inTurn = false; emptySince = 0L }
    }

    object Tail {
        /** Only the tail padding is left ahead of the playback head: the reply has played out. */
        fun pauseNow(ahead: Long, tailLastFrames: Long): Boolean = ahead <= tailLastFrames

        /** Starving after the reply ended with nothing queued is the expected drain. */
        fun isDrain(replyEnded: Boolean, queuedBytes: Long): Boolean = replyEnded && queuedBytes <= 0L
    }
}
