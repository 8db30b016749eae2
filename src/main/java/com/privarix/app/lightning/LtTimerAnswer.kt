package com.privarix.app.lightning

/** Matches a heard reply against the expected answer of a timed question, kept as pure functions so
 *  the rules are testable on their own. */
object LtTimerAnswer {
    private fun norm(s: String) = LtSfx.Cues.norm(s).replace(Regex(""), " ")
        .replace(Regex("\\b(\u0627\u0644|the|a|an)\\s*"), "").replace(Regex(""), " ").trim()

    fun matches(heard: String, answer: String): Boolean {
        val need = norm(answer).split(*charArrayOf()).filter { it.length >= 2 }.map { it.removeSuffix("") }
        if (need.isEmpty() || need.size > 3) return false   // long expected answers are never matched
        val got = norm(heard).split(*charArrayOf()).map { it.removeSuffix("") }.toSet()
        // Every expected word must be heard, exactly or (4+ chars) as the start of a heard word.
        return need.all { n -> got.any { it == n || (n.length >= 4 && it.startsWith(n)) } }
    }

    // Silent context note for an answer that came in after the time had run out.
    const val LATE_NOTE = "APP NOTE, silent context only (never repeat or translate it): the user's " +
        "next answer was given after the time had already run out, so it does not count, even if it " +
        "matches. React in the user's language: the time was up."
}
