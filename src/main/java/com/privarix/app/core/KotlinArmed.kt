package com.privarix.app.core

/**
 * Snapshot of what the ruleset arms, as given to [KeyDetector.arm]: [gestures] has bit n set when
 * detector code n is armed; [seqLow] and [seqHigh] hold the sequence codes 0..63 and 64..127.
 */
class KotlinArmed(val gestures: Long, val seqLow: Long, val seqHigh: Long) {

    fun has(code: Long): Boolean = code in 0L until 64L && (gestures ushr code.toInt()) and 1L == 1L

    fun hasSeq(code: Long): Boolean = when (code) {
        in 0L until 64L -> (seqLow ushr code.toInt()) and 1L == 1L
        in 64L until 128L -> (seqHigh ushr (code - 64).toInt()) and 1L == 1L
        else -> false
    }
}
