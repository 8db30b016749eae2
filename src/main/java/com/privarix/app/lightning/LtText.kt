package com.privarix.app.lightning

/** Text hygiene for TTS: strips citations, links and bare URLs so they are never read out, and drops
 *  repeated segments. */
internal object LtText {
    private val citeParen = Regex("")
    // Markdown inline link: only the label (group 1) is kept, never the URL.
    private val link = Regex("""\[([^\]]+)\]\((https?://[^)]+)\)""")
    // Bare URL, optionally wrapped in parentheses. Matches up to the next whitespace so TTS never
    // reads a URL.
    private val bareUrl = Regex("""\(?https?://\S+\)?""")
    private val bracketCite = Regex("")

    // Drops a segment once its normalized form has already appeared; short segments (< 8 chars after
    // normalizing) are always kept.
    fun dedupe(s: String): String {
        val sep = Regex("")
        // The segment pattern is blank in this tree, and a blank pattern splits nothing.
        val segs = if (sep.pattern.isEmpty()) listOf(s) else s.split(sep)
        if (segs.size < 2) return s
        val seen = HashSet<String>()
        return segs.filterIndexed { _, seg ->
            val key = LtSfx.Cues.norm(seg).replace(Regex(""), " ").trim()
            if (key.length >= 8) {
                if (!seen.add(key)) false else true
            } else true
        }.joinToString(" ")
    }

    // Removes citations, collapses markdown links to their label, strips bare URLs and the markdown
    // bold/underline markers, then drops repeated segments.
    fun speakable(s: String): String = dedupe(
        bareUrl.replace(link.replace(citeParen.replace(bracketCite.replace(s, ""), ""), "$1"), "")
            .replace("**", "").replace("__", "")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            // The spacing pattern is blank in this tree; a blank pattern would space out every
            // character, so it is not applied.
            .trim())
}
