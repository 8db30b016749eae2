/*
 * Debounces a stream of small integer states. A state that differs from the committed one becomes
 * a candidate, and once its hold time has passed at an observe or tick call, it is committed and
 * may fire. observe feeds a new reading and tick re-checks a pending candidate; both write three
 * slots into out: the fired state, a time to check again, and a result code. The first commit
 * after construction or reset only sets a baseline. Later commits fire only when the state's bit
 * is set in fireable and that state's cooldown has elapsed. reset keeps lastFire and hasFired, so
 * cooldowns carry across resets.
 */
package com.privarix.app.core

/**
 * Fires when a new state has held for the hold time, subject to a per-state cooldown.
 */
class KotlinInstantTrigger {
    private var stable = NO_STATE
    private var candidate = NO_STATE
    private var since = 0L
    private val lastFire = LongArray(MAX_STATES)
    private val hasFired = BooleanArray(MAX_STATES)

    fun reset() {
        stable = NO_STATE
        candidate = NO_STATE
        since = 0L
    }

    fun observe(
        state: Int,
        nowMs: Long,
        holdMs: Long,
        cooldownMs: Long,
        fireable: Int,
        out: LongArray
    ) {
        // A state outside 0..15 drops any pending candidate.
        if (state !in 0 until MAX_STATES) {
            candidate = NO_STATE
            none(out)
            return
        }
        // Returning to the committed state cancels the candidate, so a brief flip never fires.
        if (state == stable) {
            candidate = NO_STATE
            none(out)
            return
        }
        // A repeated candidate keeps its first start time; for example, state 3 seen at 100 and
        // again at 250 with a hold of 200 settles at 300.
        if (state != candidate) {
            candidate = state
            since = nowMs
        }
        settle(nowMs, holdMs, cooldownMs, fireable, out)
    }

    fun tick(nowMs: Long, holdMs: Long, cooldownMs: Long, fireable: Int, out: LongArray) {
        if (candidate == NO_STATE) none(out)
        else settle(nowMs, holdMs, cooldownMs, fireable, out)
    }

    private fun settle(nowMs: Long, holdMs: Long, cooldownMs: Long, fireable: Int, out: LongArray) {
        val hold = holdMs.coerceAtLeast(0L)
        val settleAt = satAdd(since, hold)
        // out[1] carries the settle time so the caller can tick at that moment; a negative holdMs
        // counts as 0.
        if (nowMs < settleAt) {
            put(out, NO_STATE, settleAt, RES_NONE)
            return
        }
        val committed = stable
        val settled = candidate
        stable = candidate
        candidate = NO_STATE
        if (committed == NO_STATE) {
            put(out, NO_STATE, NO_STATE.toLong(), RES_BASELINE)
            return
        }
        // Bit n of fireable enables state n, so 0b100 fires only state 2. The state is committed
        // either way.
        if ((fireable and (1 shl settled)) == 0) {
            put(out, NO_STATE, NO_STATE.toLong(), RES_NOT_FIREABLE)
            return
        }
        val cooldown = cooldownMs.coerceAtLeast(0L)
        // The first fire of a state ignores the cooldown, and satSub keeps the elapsed time from
        // wrapping on extreme timestamps.
        if (hasFired[settled] && satSub(nowMs, lastFire[settled]) < cooldown) {
            put(out, NO_STATE, NO_STATE.toLong(), RES_COOLDOWN)
            return
        }
        hasFired[settled] = true
        lastFire[settled] = nowMs
        put(out, settled, NO_STATE.toLong(), RES_FIRED)
    }

    private fun none(out: LongArray) = put(out, NO_STATE, -1L, RES_NONE)

    private fun put(out: LongArray, state: Int, waitUntil: Long, result: Long) {
        out[0] = state.toLong()
        out[1] = waitUntil
        out[2] = result
    }

    // Saturating arithmetic: clamps to Long.MIN_VALUE / Long.MAX_VALUE on overflow.
    private fun satAdd(a: Long, b: Long): Long {
        val r = a + b
        // Addition overflows only when the result's sign differs from the signs of both operands.
        return if (((a xor r) and (b xor r)) < 0L) {
            if (a < 0) Long.MIN_VALUE else Long.MAX_VALUE
        }
        else r
    }

    private fun satSub(a: Long, b: Long): Long {
        val r = a - b
        // Subtraction overflows only when the operands differ in sign and the result's sign
        // differs from a.
        return if (((a xor b) and (a xor r)) < 0L) {
            if (a < 0) Long.MIN_VALUE else Long.MAX_VALUE
        }
        else r
    }

    companion object {
        const val MAX_STATES = 16
        const val NO_STATE = -1
        const val OUT_LEN = 3

        const val RES_NONE = 0L
        const val RES_BASELINE = 1L
        const val RES_FIRED = 2L
        const val RES_COOLDOWN = 3L
        const val RES_NOT_FIREABLE = 4L
    }
}
