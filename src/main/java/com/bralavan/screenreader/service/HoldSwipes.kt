package com.bralavan.screenreader.service

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * One-finger "hold" swipes: a swipe of one or two legs whose finger then stays
 * still for at least [HOLD_MS] before it lifts. A second finger spoils the
 * stroke. Fired ids are 1000 + the gesture number.
 */
class HoldSwipes(private val density: Float, private val fire: (Int) -> Unit) {

    private val legs = IntArray(2)
    internal var nLegs = 0
    private var active = false
    @Volatile private var consumed = false
    @Volatile private var consumedAt = 0L
    private var anchorX = 0f
    private var anchorY = 0f
    private var lastStepX = 0f
    private var lastStepY = 0f
    @Volatile internal var lastMoveT = 0L
    internal var valid = false  // false once a stroke strays off-pattern; reset on the next down

    fun onMotion(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                active = true
                valid = true
                nLegs = 0
                consumed = false
                lastMoveT = e.eventTime
                anchorX = e.x; anchorY = e.y      // long-press anchor
                lastStepX = e.x; lastStepY = e.y  // leg anchor
            }
            MotionEvent.ACTION_MOVE -> if (active && valid) {
                // Moves under 8 dp count as stillness, so the hold timer only restarts when the
                // finger leaves an 8 dp circle around the last rest point.
                if (hypot((e.x - anchorX).toDouble(), (e.y - anchorY).toDouble()) > 8 * density) {
                    anchorX = e.x; anchorY = e.y
                    lastMoveT = e.eventTime
                }
                val dx = e.x - lastStepX; val dy = e.y - lastStepY
                // A leg is counted only after 40 dp of travel from the last step point; smaller
                // wobble never adds or changes a leg.
                if (hypot(dx.toDouble(), dy.toDouble()) > 40 * density) {
                    val d = dir(dx, dy)
                    // Repeated steps in the same direction extend the current leg instead of
                    // adding one, so a long straight swipe stays one leg.
                    if (nLegs == 0 || legs[nLegs - 1] != d) {
                        // A third distinct direction spoils the stroke rather than overflowing the
                        // two-slot array.
                        if (nLegs < legs.size) legs[nLegs++] = d else valid = false
                    }
                    lastStepX = e.x; lastStepY = e.y
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> valid = false
            MotionEvent.ACTION_UP -> {
                // A hold already claimed through claim() is not fired again on lift.
                if (active && valid && !consumed) {
                    val id = holdId(e.eventTime)
                    if (id > 0) { consumed = true; consumedAt = e.eventTime; fire(id) }
                }
                active = false
            }
            // Cancel clears only active, so nothing fires on the later up of this stroke.
            MotionEvent.ACTION_CANCEL -> active = false  // a stolen finger ends the hold
        }
    }

    /** Leg direction: 1 up, 2 down, 3 left, 4 right. */
    private fun dir(dx: Float, dy: Float): Int =
        if (abs(dx) > abs(dy)) { if (dx > 0f) 4 else 3 } else { if (dy > 0f) 2 else 1 }

    private fun holdId(upT: Long): Int {
        // The hold is timed from the last real move, not from the down, so a slow swipe still
        // needs a full HOLD_MS of stillness at its end.
        if (nLegs == 0 || upT - lastMoveT < HOLD_MS) return 0  // no leg, or not held long enough
        if (nLegs == 1) return 1000 + legs[0]
        // Two legs are keyed as first*10 + second, e.g. up then left gives 13 and fires 1013; a
        // reversal such as down then up gives 21 and fires 1008.
        return when (legs[0] * 10 + legs[1]) {
            12 -> 1000 + 7; 13 -> 1000 + 13; 14 -> 1000 + 14
            21 -> 1000 + 8; 23 -> 1000 + 15; 24 -> 1000 + 16
            31 -> 1000 + 9; 32 -> 1000 + 10; 34 -> 1000 + 5
            41 -> 1000 + 11; 42 -> 1000 + 12; 43 -> 1000 + 6
            else -> 0  // not on the grid
        }
    }

    /**
     * Claims a hold that is already complete at [consumedAt] without waiting for
     * the finger to lift.
     *
     * @return positive = hold id to run (given once per stroke);
     *   -1 = already consumed less than 1500 ms ago; 0 = nothing.
     */
    fun claim(consumedAt: Long): Int {
        // Before a claim or fire, an unmet pattern or timing gives 0, not -1.
        if (!consumed) {
            if (!valid || nLegs == 0) return 0
            return holdId(consumedAt).also { if (it > 0) {
                this.consumed = true; this.consumedAt = consumedAt } }
        }
        // Once claimed, repeat calls within 1500 ms of the claim time return -1 so the caller can
        // swallow them; later calls return 0.
        return if (consumedAt - this.consumedAt < 1500L) -1 else 0
    }

    /** The hold id the current stroke would give if the finger lifted at [upT]. */
    internal fun holdIdAt(upT: Long): Int = holdId(upT)

    companion object {
        const val HOLD_MS = 600L

        /** Replays [events] and returns the fired hold id, or 0. */
        fun analyze(events: List<MotionEvent>, density: Float): Int {
            var got = 0
            // The callback keeps only the last fired id; at most one fires per stroke.
            val h = HoldSwipes(density) { got = it }
            for (e in events) h.onMotion(e)
            return got
        }

        /**
         * Replays [events]; when no up was seen and nothing fired, [Seen.pending]
         * is the id the stroke would give if it were held long enough.
         */
        fun inspect(events: List<MotionEvent>, density: Float): Seen {
            var got = 0
            val h = HoldSwipes(density) { got = it }
            var hasUp = false
            var lastT = 0L
            for (e in events) {
                h.onMotion(e)
                lastT = e.eventTime
                if (e.actionMasked == MotionEvent.ACTION_UP) hasUp = true
            }
            val pending = if (!hasUp && got == 0 && h.valid && h.nLegs > 0)
                // A far-future lift time passes the hold check, so this yields the pattern id
                // alone.
                h.holdIdAt(Long.MAX_VALUE / 2) else 0
            return Seen(events.size, hasUp, got, pending, h.lastMoveT, lastT)
        }

        fun isHold(g: String): Boolean =
            g.startsWith("SR_1_") && g.endsWith("_HOLD") && !g.contains("TAP")

        class Seen(
            val n: Int,
            val hasUp: Boolean,
            val id: Int,
            val pending: Int,
            val lastMove: Long,
            val lastT: Long
        )
    }
}
