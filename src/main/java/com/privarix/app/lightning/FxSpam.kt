package com.privarix.app.lightning

/**
 * Rate limit for short sound cues: at most [MAX] cues within [WINDOW_MS].
 */
object FxSpam {
    private val at = ArrayDeque<Long>()
    const val WINDOW_MS = 20_000L
    const val MAX = 3
    @Synchronized
    fun ok(now: Long): Boolean {
        // Entries exactly WINDOW_MS old still count; with MAX 3, a fourth cue within 20 s is
        // refused and not recorded.
        while (at.isNotEmpty() && now - at.first() > WINDOW_MS) at.removeFirst()
        if (at.size >= MAX) return false
        at.addLast(now); return true
    }
    @Synchronized
    fun reset() = at.clear()
}
