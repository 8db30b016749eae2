/*
 * Comparator that sorts Pairs by their first Int and ignores the second component.
 */
package com.privarix.app.lightning

import java.util.Comparator

/**
 * Orders Pair elements by their Int first component, ascending; casts throw on any other element
 * type.
 */
class StoryEffectAtOrder<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // The casts smart-cast a and b to Pair; a non-Pair element throws ClassCastException.
        a as Pair<Int, *>; b as Pair<Int, *>
        // Example: (5, x) and (9, y) give compareValues(5, 9) < 0, so (5, x) sorts first; pairs
        // with equal firsts tie.
        return compareValues(a.first, b.first)
    }
}
