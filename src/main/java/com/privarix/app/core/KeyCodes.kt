package com.privarix.app.core

object KeyCodes {
    /**
     * Caps the unpacked length at 6 keys; longer codes unpack to null.
     */
    const val MAX_SEQ = 6

    // Key codes.
    const val KEY_UP = 0
    const val KEY_DOWN = 1

    // Gesture IDs.
    const val G_VOL_UP_LONG = 2L
    const val G_VOL_DOWN_LONG = 3L
    const val G_VOL_UP_2 = 4L
    const val G_VOL_DOWN_2 = 8L
    const val G_UP_THEN_DOWN = 12L
    const val G_DOWN_THEN_UP = 13L
    const val G_VOL_UP_2_HOLD = 14L
    const val G_VOL_UP_3_HOLD = 15L
    const val G_VOL_DOWN_2_HOLD = 16L
    const val G_VOL_DOWN_3_HOLD = 17L
    const val G_POWER_2_HOLD = 18L
    const val G_POWER_3_HOLD = 19L
    const val G_POWER_4_HOLD = 20L

    const val G_VOL_SEQUENCE = 21L
    const val G_POWER_2 = 22L
    const val G_POWER_3 = 0L
    const val G_POWER_4 = 1L

    // Raw event kinds.
    const val EV_NONE = 0L
    const val EV_DOWN = 1L
    const val EV_UP = 2L
    const val EV_DOWN_CHORD = 3L
    const val EV_UP_AFTER_CHORD = 4L

    // Result codes.
    const val RES_NONE = 0L
    const val RES_IGNORED_CHORD = 1L
    const val RES_TOO_FAST = 2L
    const val RES_FIRED = 3L

    const val RES_INVALID_SEQ = 4L
    const val RES_SINGLE = 5L
    const val RES_TOO_MANY = 6L
    const val RES_GAP_OUT_OF_RANGE = 7L
    const val RES_MIXED = 8L
    const val RES_HOLD_TOO_MANY = 9L

    // Output-buffer slots.
    const val OUT_LEN = 8
    const val O_SWALLOW = 0
    const val O_FIRED = 1
    const val O_EV_KIND = 2
    const val O_EV_KEY = 3
    const val O_RES_KIND = 4
    const val O_A = 5
    const val O_B = 6
    const val O_DEADLINE = 7

    // ---- Sequence code ----
    // A key sequence is packed into one Long behind a sentinel bit:
    // code = (((1*2 + k0)*2 + k1)*2 + ...). Each key is 0=UP, 1=DOWN; the leading 1 is the
    // sentinel that encodes the length, so leading UP keys are not lost.

    /** Pack key kinds (0=UP, 1=DOWN) into a sentinel-bit code. */
    fun seqCode(keys: List<Int>): Long {
        var code = 1L
        // Only the low bit of each key is kept, so any odd value packs as DOWN and any even value
        // as UP.
        for (k in keys) code = (code shl 1) or (k.toLong() and 1L)
        return code
    }

    /** Unpack a sentinel-bit code to its ordered key kinds (0=UP, 1=DOWN). */
    fun seqKeys(code: Long): List<Int>? {
        // Codes 0 and 1 carry no key after the sentinel, so they unpack to null rather than an
        // empty list.
        if (code < 2L) return null
        val lz = java.lang.Long.numberOfLeadingZeros(code)
        // The sentinel's bit index is the length; for example code 0b1101 has 60 leading zeros, so
        // length 3 and keys [1,0,1].
        val length = 63 - lz
        if (length !in 1..MAX_SEQ) return null
        // Walks from the bit just below the sentinel down to bit 0, so keys come back in the order
        // seqCode packed them.
        return ((62 - lz) downTo 0).map { ((code shr it) and 1L).toInt() }
    }
}
