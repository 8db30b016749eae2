package com.bralavan.screenreader.service

import kotlin.math.abs
import kotlin.math.pow

// Per-progress-bar tuning — pure so it is unit-testable. Jobs:
//   1) map a determinate percent to the pitch-RATE speech nudge.
//      50% = neutral (×1.0); 0% → ×0.5; 100% → ×2.0;
//      exponential en route — an octave is the same physical move
//      up or down, so both directions stay legible.
//   2) gate which node changes may drive the nudge: quantized
//      (≥[minStep] percent apart, ≥[minGapMs] since the node's
//      last nudge and since any nudge) so a fast-moving bar stays
//      tonal and never to-and-fro's on the pitch knob. 0% and 100%
//      bypass this gate.
//   3) classify cadence pathologies. jump-flip → [QUIET_MS] quiet
//      for that node.
//   4) percent, per-node throttle clock, flip count and quiet are
//      kept per node in [SLOTS] slots, reused round-robin.
class ProgressTone(
    private val minGapMs: Long = 250,
    private val minStep: Int = 2,
) {
    private val ids = LongArray(SLOTS) { Long.MIN_VALUE }
    private val pcts = IntArray(SLOTS) { -1 }
    private val at = LongArray(SLOTS)
    private val flips = IntArray(SLOTS)
    private val quietUntil = LongArray(SLOTS)
    private var next = 0
    private var lastAny = Long.MIN_VALUE / 2

    /** Call for every progress signal of node [id]. Returns the
     *  nudge rate when it should fire, 0f when suppressed.
     *  [now] is a timestamp in ms. */
    @Synchronized
    fun onProgress(id: Long, pct: Int, now: Long): Float {
        if (pct !in 0..100) return 0f
        // Per-node state; an unknown node takes the next slot.
        var i = ids.indexOfFirst { it == id }
        if (i < 0) {
            // With more than SLOTS nodes, the oldest assigned slot is overwritten and its history
            // lost.
            i = next
            next = (next + 1) % SLOTS
            ids[i] = id
            pcts[i] = -1
            // Half of Long.MIN_VALUE makes now minus this stay positive without overflow, so a new
            // node passes every time gate.
            at[i] = Long.MIN_VALUE / 2
            flips[i] = 0
            quietUntil[i] = 0L
        }
        if (pcts[i] == pct) return 0f              // 1st: unchanged
        val landmark = pct == 0 || pct == 100      // not throttled
        if (now < quietUntil[i]) {                 // 2nd: pathology quiet
            // Percent is still tracked while quiet so the first change afterward is measured from
            // the real value.
            pcts[i] = pct
            return 0f
        }
        // 3rd: jump-flip — a ≥[JUMP] jump within [FLIP_MS] of the
        // node's last nudge. Counted per node; the second one
        // silences only that node for [QUIET_MS].
        if (pcts[i] >= 0 && abs(pct - pcts[i]) >= JUMP && now - at[i] < FLIP_MS) {
            // One big jump is tolerated; the second within the window silences this node only, and
            // the count restarts.
            if (++flips[i] >= 2) {
                quietUntil[i] = now + QUIET_MS
                flips[i] = 0
                pcts[i] = pct
                return 0f
            }
        } else if (now - at[i] >= FLIP_MS) {
            // Flips only accumulate while changes arrive within FLIP_MS of the last nudge.
            flips[i] = 0
        }
        if (!landmark && pcts[i] >= 0 && abs(pct - pcts[i]) < minStep) return 0f
        // Both the per-node clock and the shared clock must have waited minGapMs, so several bars
        // together still fire at most one nudge per gap.
        if (!landmark && (now - at[i] < minGapMs || now - lastAny < minGapMs)) return 0f
        pcts[i] = pct
        at[i] = now
        lastAny = now
        return rate(pct)
    }

    companion object {
        const val FLIP_MS = 3_000L
        const val JUMP = 40
        const val QUIET_MS = 30_000L
        private const val SLOTS = 8

        /** 50%=1.0; 0%→0.5; 100%→2.0 (octave symmetric). */
        fun rate(pct: Int): Float =
            2.0.pow((pct.coerceIn(0, 100) - 50) / 50.0).toFloat()

        /** Value → percent, or -1 if the range is empty. */
        fun pct(value: Float, min: Float, max: Float): Int =
            if (max > min) ((value - min) * 100f / (max - min)).toInt().coerceIn(0, 100) else -1

        /** Does this className string end in ProgressBar or
         *  ProgressIndicator? Null → false. */
        fun isProgressClass(className: CharSequence?): Boolean {
            val c = className?.toString() ?: return false
            return c.endsWith("ProgressBar") || c.endsWith("ProgressIndicator")
        }
    }
}
