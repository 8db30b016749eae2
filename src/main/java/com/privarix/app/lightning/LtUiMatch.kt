/*
 * Ranks items by how well their names match a spoken query, with LtLocal giving the raw scores.
 * top returns the best k names, and pick returns one winner or, when rivals score close to it, the
 * whole close group instead.
 */
package com.privarix.app.lightning

/**
 * Matches spoken text to on-screen elements or apps by name, with the local scorer
 * ([LtLocal.scores]): the best few, or one pick with the close runners-up as ambiguity.
 */
object LtUiMatch {

    /** The chosen item (null when none scored enough), its score and the items as close to it. */
    data class Pick<T>(val item: T?, val score: Int, val ambiguous: List<T> = emptyList())

    /** Scores within this many points of the best are as good as the best. */
    const val MARGIN = 6

    /** The [k] items whose names score best against [query], best first. */
    fun <T> top(query: String, items: List<T>, k: Int, name: (T) -> String): List<T> =
        LtLocal.top(query, items, k, name)

    /**
     * The item whose name scores best against [query], after adding [bias] to each score; none
     * below [minScore]. When several come within [MARGIN] of the best, they are the ambiguity and
     * nothing is picked.
     */
    fun <T> pick(query: String, items: List<T>, minScore: Int, bias: (T) -> Int, name: (T) -> String): Pick<T> {
        // Blank queries and empty lists return Pick(null, 0) without calling the scorer.
        if (query.isBlank() || items.isEmpty()) return Pick(null, 0)
        // sc is read by index below, so it must hold one score per name, in items order.
        val sc = LtLocal.scores(query, items.map(name))
        val ranked = items.indices
            .map { items[it] to sc[it] + bias(items[it]) }
            .filter { it.second >= minScore }
            .sortedByDescending { it.second }
        if (ranked.isEmpty()) return Pick(null, 0)
        val best = ranked.first()
        // Example: with MARGIN 6 and biased scores 80, 76, 70, the cut-off is 74, so close holds
        // 80 and 76, nothing is picked and both become the ambiguity.
        val close = ranked.filter { it.second >= best.second - MARGIN }
        // close always contains best, so a size of one means no rival within the margin.
        return if (close.size == 1) Pick(best.first, best.second)
        else Pick(null, best.second, close.map { it.first })
    }
}
