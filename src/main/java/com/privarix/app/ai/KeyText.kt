package com.privarix.app.ai

/**
 * Cleans a pasted API key: extracts a well-known prefixed token from messy text, and
 * otherwise strips cosmetic junk characters.
 */
object KeyText {
    // Known provider key shapes. The leading (?<![A-Za-z0-9_-]) stops matches that start
    // in the middle of a word.
    private val token = Regex(
        "(?<![A-Za-z0-9_\\-])(" +
            "sk-(?:proj-|ant-|or-v1-|svcacct-)?[A-Za-z0-9_\\-]{20,}" +
            "|gsk_[A-Za-z0-9]{20,}" +
            "|xai-[A-Za-z0-9]{20,}" +
            "|AIza[0-9A-Za-z_\\-]{30,}" +
            "|sk_[A-Za-z0-9]{30,})"
    )
    // Invisible/space chars, list bullets and stray quotes.
    private val junk = Regex(
        "[\\s\\u00A0\\u200B-\\u200F\\u2028\\u2029\\u202A-\\u202E\\u2060\\uFEFF" +
            "•●·▪◦‣⁃*\"'`«»“”‘’]"
    )

    fun clean(raw: String?): String {
        val s = raw ?: return ""
        // Drop zero-width characters before searching for tokens.
        val zw = s.replace(Regex("[\\u200B-\\u200F\\u2060\\uFEFF]"), "")
        // All prefixed tokens present; one is used only when they are all the same.
        val hits = token.findAll(zw).map { it.value }.toList()
        // If the trimmed input already equals the token, skip extraction and let the junk pass
        // handle it. Differing tokens also fall through, so a single key is never picked from
        // several.
        if (hits.isNotEmpty() && hits.distinct().size == 1 && s.trim() != hits[0]) {
            val key = hits[0]
            // Return the token when nothing else remains, or when the rest looks like
            // surrounding text: several words, punctuation or non-ASCII letters.
            val bare = s.replace(key, " ").trim()
            // The split pattern includes the no-break space as well as ordinary whitespace when
            // counting leftover words.
            val wrapperRuns = bare.split(Regex("[\\s\u00A0]+"))
                .filter { it.isNotBlank() }
            val isProse = bare.isNotEmpty() &&
                (wrapperRuns.size >= 2 ||
                    bare.any { it.isLetterOrDigit() && it.code >= 0x80 } ||
                    bare.any { c -> !c.isLetterOrDigit() && c != '_' && c != '-' && !c.isWhitespace() })
            // A single plain ASCII word left beside the token is not treated as prose, so the
            // whole input goes through the junk pass instead.
            if (bare.isEmpty() || isProse) return key
        }
        // Otherwise drop the junk and a leading "Bearer"; then if the whole string is a
        // doubled copy (the same key pasted twice), keep one half.
        var v = junk.replace(s, "")
        // Whitespace is already stripped, so "Bearer abc…" arrives as "Bearerabc…". The length
        // guard keeps short strings that merely start with "Bearer".
        if (v.startsWith("Bearer") && v.length > 26) v = v.removePrefix("Bearer")
        // For example, a 40-character key pasted twice (80 chars) halves to 40. Four copies halve
        // twice. Odd lengths or lengths under 32 stop the loop.
        while (v.length >= 32 && v.length % 2 == 0) {
            val h = v.length / 2
            if (v.substring(0, h) == v.substring(h)) v = v.substring(0, h) else break
        }
        return v
    }
}
