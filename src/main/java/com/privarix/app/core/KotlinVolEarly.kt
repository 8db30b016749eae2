/*
 * Precomputes which press sequences of one to six keys must wait, because some longer sequence of
 * up to seven presses that starts with them would end in an armed release or hold gesture. A
 * sequence is coded as a sentinel 1 bit followed by one bit per press. The answers are stored in a
 * 256-bit set that mustWait reads.
 */
package com.privarix.app.core

/** Bitset over the 256 possible codes marking which ones could still complete to an armed gesture. */
class KotlinVolEarly(val armed: KotlinArmed) {

    private val wait = LongArray(4)

    init {
        for (code in 2L..127L) {
            val len = codeLen(code)
            if (len > 6) continue
            var ok = false
            var k = 1
            // Only strictly longer sequences are tried, never the code itself. For example, code 5
            // (keys 0 then 1, length 2) is extended by k = 1 to 5 more presses.
            while (k <= 7 - len && !ok) {
                val width = 1 shl k
                for (sub in 0 until width) {
                    val full = (code shl k) or sub.toLong()
                    val releaseOk = armedRelease(full)
                    var holdOk = false
                    val holdRes = holdOutcome(full)
                    if (holdRes >= 0) {
                        holdOk = armed.has(holdRes)
                    }
                    if (releaseOk || holdOk) { ok = true; break }
                }
                k++
            }
            if (ok) wait[(code shr 6).toInt()] = wait[(code shr 6).toInt()] or (1L shl (code and 63L).toInt())
        }
    }

    /**
     * Mirrors the kinds evaluate fires on release, ignoring timing. Runs of 2 to 5 presses of one
     * key map to kinds 4 to 7 for key 0 and 8 to 11 for key 1. Two mixed presses map to 12 or 13
     * by the first key. Mixed runs of 3 to 6 presses go whole to hasSeq.
     */
    private fun armedRelease(code: Long): Boolean {
        val len = codeLen(code)
        if (len == 0) return false
        var allSame = true
        var dominant = codeKey(code, 0)
        for (i in 0 until len) if (codeKey(code, i) != dominant) allSame = false
        dominant = if (dominant != 0) 1 else 0
        return if (allSame) {
            if (len < 2 || len >= 6) false
            else armed.has((if (dominant == 0) 4L else 8L) + (len - 2).toLong())
        } else if (len == 2) {
            armed.has(if (dominant == 0) 12L else 13L)
        } else if (len < 3 || len >= 7) false
        else armed.hasSeq(code)
    }

    /**
     * Mirrors onLongTimeout for the case where the last press is held. A held second or third
     * press of one key gives 14/15 or 16/17. A longer run of one key gives -1, and anything else
     * gives 2 or 3 by the held key.
     */
    private fun holdOutcome(code: Long): Long {
        val len = codeLen(code)
        if (len == 0) return -1
        var allSame = true
        val dominant = codeKey(code, len - 1)
        for (i in 0 until len) if (codeKey(code, i) != dominant) allSame = false
        val up = dominant == 0
        if (allSame && len >= 2) {
            return when (len) {
                2 -> if (up) 14L else 16L
                3 -> if (up) 15L else 17L
                else -> -1L
            }
        }
        return if (up) 2L else 3L
    }

    /**
     * Codes outside 0 to 255 always wait. Codes 128 to 255 are never set, so they never wait.
     */
    fun mustWait(code: Long): Boolean =
        code < 0 || code >= 256 || ((wait[(code shr 6).toInt()] ushr (code and 63L).toInt()) and 1L) == 1L

    companion object {
        /**
         * Counts the bits after the sentinel. For example, 5 (0b101) gives 2, and anything below 1
         * gives 0.
         */
        fun codeLen(code: Long): Int = if (code < 1) 0 else 63 - java.lang.Long.numberOfLeadingZeros(code)

        /**
         * Reads press i, counting from the oldest: codeKey(5, 0) = 0 and codeKey(5, 1) = 1.
         */
        fun codeKey(code: Long, i: Int): Int = ((code shr (codeLen(code) - 1 - i)) and 1L).toInt()
    }
}
