/*
 * Compares boxes, given as IntArray left, top, right, bottom, by area, smallest first.
 */
package com.bralavan.screenreader.service

import java.util.Comparator

/**
 * Orders boxes by area, smallest first.
 */
internal class RecognizeScreenAreaComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val b1 = o1 as IntArray
        val b2 = o2 as IntArray
        // The width is widened to Long before multiplying, so large areas cannot overflow Int.
        val a1 = (b1[2] - b1[0]).toLong() * (b1[3] - b1[1])
        val a2 = (b2[2] - b2[0]).toLong() * (b2[3] - b2[1])
        return compareValues(a1, a2)
    }
}
