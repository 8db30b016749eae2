/*
 * Comparator for scene matches built as Triples, as SceneMatchTriple makes them, sorting by where
 * each matched range starts so that earlier text comes first.
 */
package com.privarix.app.lightning

import java.util.Comparator

// Orders scene matches by where their matched range starts.
class SceneMatchStartOrder<T> : Comparator<T> {
    /**
     * Elements must be Triples whose first is an IntRange; anything else throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Compares only range starts, so equal-start matches stay tied for a tiebreaker.
        a as Triple<IntRange, *, *>; b as Triple<IntRange, *, *>
        // Example: ranges 4..7 and 2..9 compare as 4 against 2, so the second match sorts first.
        return compareValues(a.first.first, b.first.first)
    }
}
