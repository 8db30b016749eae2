package com.privarix.app.lightning

// Turns a match into (matched range, index, sound id) for scene sorting.
internal class SceneMatchTriple(
    private val i: Int,
    private val p: Pair<*, String>
) : (MatchResult) -> Triple<IntRange, Int, String> {
    /**
     * The range comes from the match; the index and sound id come from the constructor, so every
     * match from one pattern shares them.
     */
    override fun invoke(it: MatchResult): Triple<IntRange, Int, String> = Triple(it.range, i, p.second)
}
