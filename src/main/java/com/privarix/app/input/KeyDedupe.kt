package com.privarix.app.input

import kotlin.math.abs

/**
 * Tells whether the same key transition (key code + down/up) was already
 * seen within [windowMs].
 */
class KeyDedupe(private val windowMs: Long = WINDOW_MS) {

    /** Bumped by [clear]; the next check wipes the tables. */
    @Volatile
    private var epoch = 0
    private var seen = 0

    // one flat array indexed by slot - BASE; NONE marks an unwritten entry,
    // so the first lookup can never dedupe.
    private val lastTimes = LongArray(SLOTS) { NONE }

    // overflow for slots outside the inline range, scanned linearly;
    // -1 marks a free entry.
    private val extraKey = IntArray(EXTRA) { -1 }
    private val extraT = LongArray(EXTRA) { NONE }
    fun isDuplicate(keyCode: Int, down: Boolean, eventTime: Long): Boolean {
        val e = epoch
        // Epoch check runs on the caller's thread, so clear() never touches the arrays directly;
        // the wipe happens before the next lookup.
        if (e != seen) { seen = e; wipe() }
        val k = slot(keyCode, down)
        val i = k - BASE
        if (i in 0 until SLOTS) {
            val last = lastTimes[i]
            // abs() makes an out-of-order event up to windowMs earlier count as a duplicate too.
            if (last != NONE && abs(eventTime - last) < windowMs) return true
            lastTimes[i] = eventTime; return false
        }
        var free = -1
        for (j in 0 until EXTRA) {
            val kj = extraKey[j]
            if (kj == k) {
                if (abs(eventTime - extraT[j]) < windowMs) return true
                extraT[j] = eventTime; return false
            }
            if (free < 0 && kj == -1) free = j
        }
        // EXTRA is a power of two, so the mask gives 0..7 even for a negative slot; with a full
        // table a new slot evicts one entry.
        if (free < 0) free = k and (EXTRA - 1) // full: overwrite by slot bits
        extraKey[free] = k; extraT[free] = eventTime
        return false
    }
    fun clear() { epoch++ }

    /**
     * Key code 25 down gives slot 51, inline index 51 - 48 = 3.
     */
    private fun slot(keyCode: Int, down: Boolean) = keyCode * 2 + (if (down) 1 else 0)
    private fun wipe() {
        lastTimes.fill(NONE)
        extraKey.fill(-1)
        extraT.fill(NONE)
    }

    companion object {
        const val WINDOW_MS = 40L
        private const val NONE = Long.MIN_VALUE
        // 48 = KEYCODE_VOLUME_UP * 2: the inline slots cover key codes 24..26
        // (volume up, volume down, power), each down and up.
        private const val BASE = 48
        private const val SLOTS = 6
        private const val EXTRA = 8          // power of two, see overflow pick
    }
}
