/*
 * Turns volume key events into gesture kinds: tap runs on one key, two-key pairs, longer mixed
 * sequences, and long presses, alone or after taps. Each call fills a caller-owned 8-long out
 * array: repeat flag, fired kind, event type, key, status with two detail slots, and the next
 * deadline. The caller must call onTick at or after out[7] for timeouts to fire. An optional
 * KotlinVolEarly lets a release report at once when no longer sequence could be armed.
 */
package com.privarix.app.core

/** Volume-key gesture state machine. Output: 8 longs. */
class KotlinVolumeMachine {
    /**
     * n counts every press in the sequence and may exceed the 8-slot ring; slot indexes are n and
     * 7.
     */
    private var n = 0
    private val pKey = IntArray(8)
    private val pDown = LongArray(8)
    private val pUp = LongArray(8)
    private var firstKey = 0
    private var firstDown = 0L
    private var same = true
    private var invalid = false
    private var chord = false
    private var downDown = false
    private var upDown = false
    /**
     * Holds the key whose long press fired and is still held. Its repeats are flagged in out[0],
     * and its release ends the sequence.
     */
    private var longFired = -1
    private var pendingLongKey = -1
    private var evalAt = NONE
    private var pendingLongAt = 0L
    private var early: KotlinVolEarly? = null
    private val scratch = LongArray(8)

    fun longFiredKey(): Int = longFired
    fun setEarly(e: KotlinVolEarly?) { early = e }

    private fun reset(out: LongArray) {
        // A value of -1 in slots 1, 3 and 7 means no kind, no key and no deadline.
        out.fill(0L); out[1] = -1; out[3] = -1; out[7] = -1
    }

    fun reset() { cancelAll(); upDown = false; downDown = false; chord = false }
    private fun cancelAll() { evalAt = NONE; pendingLongKey = -1; longFired = -1; clear() }
    private fun clear() { n = 0; invalid = false }

    private fun code(): Long {
        var c = 1L
        // Builds the same code KotlinVolEarly uses. For example, presses 0 then 1 give 0b101 = 5.
        for (i in 0 until n) c = (c shl 1) or (pKey[i and (RING - 1)] and 1).toLong()
        return c
    }

    private fun deadline(): Long {
        val hasP = pendingLongKey >= 0
        val hasE = evalAt != NONE
        return when {
            hasP && hasE -> minOf(pendingLongAt, evalAt)
            hasP -> pendingLongAt
            hasE -> evalAt
            else -> -1L
        }
    }

    /**
     * Classifies the sequence without clearing it. Only slots 1, 4, 5 and 6 are written, so
     * tryEarly can run it on scratch. Status 4 means invalid, 5 a lone tap, 6 too many taps, 7 a
     * gap out of range, and 8 over six mixed presses.
     */
    private fun evaluate(tm: LongArray, out: LongArray): LongArray {
        out[1] = -1; out[4] = 0; out[5] = 0; out[6] = 0
        if (n == 0) return out
        if (invalid) { out[4] = 4; return out }
        val first = firstKey
        if (same) {
            when {
                // For example, three taps of key 1 fire 8 + 1 = 9.
                n in 2..5 -> fire(out, (if (first != 0) 8L else 4L) + (n - 2), -1)
                n == 1 -> out[4] = 5
                else -> { out[4] = 6; out[5] = n.toLong() }
            }
            return out
        }
        if (n == 2) {
            val span = pDown[1] - pDown[0]
            if (span >= tm[1] && span <= tm[2]) fire(out, if (first == 0) 12L else 13L, span)
            else { out[4] = 7; out[5] = span }
            return out
        }
        if (n <= 6) {
            // Only key changes are timed. Repeats of the same key are not checked here.
            for (i in 1 until n) {
                if (pKey[(i - 1) and (RING - 1)] != pKey[i and (RING - 1)]) {
                    val span = pDown[i and (RING - 1)] - pDown[(i - 1) and (RING - 1)]
                    if (span < tm[1] || span > tm[2]) { out[4] = 7; out[5] = span; return out }
                }
            }
            // Kind 21 is a generic sequence, and slot 6 carries its code.
            fire(out, 21, -1)
            out[6] = code()
            return out
        }
        out[4] = 8; out[5] = n.toLong()
        return out
    }

    private fun fire(o: LongArray, kind: Long, extra: Long) {
        o[1] = kind
        o[4] = 3
        o[5] = kind
        o[6] = extra
    }

    private fun flush(tm: LongArray, out: LongArray) { evaluate(tm, out); clear() }
    private fun isDown(key: Int) = if (key == 0) upDown else downDown
    private fun other(key: Int) = if (key == 0) 1 else 0

    fun onKey(key: Int, down: Boolean, repeatCount: Int, downTime: Long, nowMs: Long, tm: LongArray, out: LongArray) {
        if (key != 0 && key != 1) {
            reset(out)
            out[7] = deadline()
            return
        }
        reset(out)
        if (down) onDown(key, repeatCount, downTime, nowMs, tm, out) else onUp(key, downTime, nowMs, tm, out)
        out[7] = deadline()
    }

    private fun onDown(key: Int, repeatCount: Int, downTime: Long, nowMs: Long, tm: LongArray, out: LongArray) {
        // Autorepeats change no state. They only report whether to swallow the repeat of a long
        // press that fired alone.
        if (repeatCount > 0) { out[0] = if (longFired == key && !chord && !isDown(other(key))) 1 else 0; return }
        setDown(key, true)
        out[2] = 1; out[3] = key.toLong()
        // Pressing while the other key is held starts a chord. The chord drops the sequence and
        // any pending long press until both keys are up.
        if (chord || isDown(other(key))) { chord = true; cancelAll(); out[2] = 3; out[4] = 1; return }
        evalAt = NONE
        if (n > 0) {
            val i = (n - 1) and (RING - 1)
            val kLast = pKey[i]
            val dLast = pDown[i]
            val uLast = pUp[i]
            if (kLast == key) {
                // If the same key is pressed again more than tm[3] after its release, a new
                // sequence starts.
                if ((if (uLast > 0) downTime - uLast else 0L) > tm[3]) clear()
            } else {
                val gap = downTime - dLast
                // Switching keys sooner than tm[1] poisons the sequence. A gap over tm[2] reports
                // the old sequence now, so a down event can carry a fired kind.
                if (uLast < 0 || gap < tm[1]) { invalid = true; out[4] = 2; out[5] = gap; out[6] = tm[1] }
                else if (gap > tm[2]) flush(tm, out)
            }
        }
        push(key, downTime)
        pendingLongKey = key
        pendingLongAt = nowMs + tm[0]
    }

    private fun onUp(key: Int, upTime: Long, nowMs: Long, tm: LongArray, out: LongArray) {
        setDown(key, false)
        if (pendingLongKey == key) pendingLongKey = -1
        out[3] = key.toLong()
        if (chord) {
            if (!upDown && !downDown) { chord = false; clear() }
            out[2] = 4; return
        }
        out[2] = 2
        // This release ends a fired long press and does not count as a tap.
        if (longFired == key) { longFired = -1; clear(); return }
        val look = if (n < RING) n else RING
        // Searches newest first: the latest unreleased press of this key gets the release time.
        for (k in 0 until look) {
            val i = (n - 1 - k) and (RING - 1)
            if (pKey[i] == key && pUp[i] < 0) { pUp[i] = upTime; break }
        }
        scheduleEval(nowMs, tm)
        if (evalAt != NONE) tryEarly(tm, out)
    }

    private fun tryEarly(tm: LongArray, out: LongArray) {
        val e = early ?: return
        if (invalid || n < 2 || n > 6 || e.mustWait(code())) return
        val ev = evaluate(tm, scratch)
        if (ev[1] < 0) return
        // The early kind must itself be armed; otherwise the normal window keeps running.
        val safe = if (ev[1] == 21L) e.armed.hasSeq(ev[6]) else e.armed.has(ev[1])
        if (!safe) return
        evalAt = NONE
        clear()
        out[1] = ev[1]; out[4] = ev[4]; out[5] = ev[5]; out[6] = ev[6]
    }

    fun onTick(nowMs: Long, tm: LongArray, out: LongArray) {
        reset(out)
        // A due long press runs first. The flush is skipped if that step already produced a kind
        // or status.
        if (pendingLongKey >= 0 && nowMs >= pendingLongAt) onLongTimeout(out)
        if (out[1] < 0 && out[4] == 0L && evalAt != NONE && nowMs >= evalAt) {
            evalAt = NONE
            flush(tm, out)
        }
        out[7] = deadline()
    }

    private fun onLongTimeout(out: LongArray) {
        val key = pendingLongKey
        if (key < 0) return
        pendingLongKey = -1
        // A long press counts only while its key alone is held, outside a chord.
        if (!isDown(key) || isDown(other(key)) || chord) return
        // Press count is taken before clear() resets it.
        val count = n
        val matchesFirst = count > 0 && same && firstKey == key
        val valid = !invalid
        evalAt = NONE
        clear()
        if (count < 2 || !matchesFirst || !valid) { longFired = key; fire(out, if (key == 0) 2 else 3, -1); return }
        // Four or more held taps give status 9, fire nothing and leave longFired unset.
        when (count) {
            2 -> fire(out, if (key == 0) 14L else 16L, -1)
            3 -> fire(out, if (key == 0) 15L else 17L, -1)
            else -> { out[4] = 9; out[5] = count.toLong(); return }
        }
        longFired = key
    }

    private fun setDown(key: Int, v: Boolean) { if (key == 0) upDown = v else downDown = v }

    private fun push(key: Int, downTime: Long) {
        if (n == 0) { firstKey = key; firstDown = downTime; same = true }
        else if (key != firstKey) same = false
        val i = n and (RING - 1)
        pKey[i] = key
        pDown[i] = downTime
        pUp[i] = -1
        n++
    }

    private fun scheduleEval(nowMs: Long, tm: LongArray) {
        evalAt = NONE
        // No evaluation is scheduled while a key is held; the next release schedules it.
        if (upDown || downDown) return
        if (n == 0) return
        var win = tm[3]
        // A lone press waits until at least tm[2] after its down, so a second key can still pair.
        // For example, with tm[2] = 400, tm[3] = 250 and a release at 100 ms, the wait is 300 ms.
        if (n == 1) {
            val g = tm[2] - (nowMs - firstDown)
            if (g > win) win = g
        }
        evalAt = nowMs + win
    }

    private companion object {
        const val RING = 8
        const val NONE = Long.MIN_VALUE
    }
}
