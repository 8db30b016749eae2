/*
 * Comparator wrapper: the primary order stands wherever it decides, and only its ties fall through
 * to the Triple's third value, largest first.
 */
package com.privarix.app.lightning

import java.util.Comparator

/**
 * Wraps a primary comparator and breaks its ties by the Triple's third value.
 */
class SceneMatchTieBreak<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    /**
     * Tied elements must be Triples with a comparable third, or the cast fails.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Arguments to compareValues are swapped (b, a), giving descending order on the third
        // value.
        val byScene = comparator.compare(a, b)
        // Example: two matches both starting at 3, with third values "a" and "b", compare as
        // compareValues("b", "a") > 0, so the "b" match sorts first.
        return if (byScene != 0) byScene
        else compareValues((b as Triple<*, *, Comparable<*>?>).third, (a as Triple<*, *, Comparable<*>?>).third)
    }
}
