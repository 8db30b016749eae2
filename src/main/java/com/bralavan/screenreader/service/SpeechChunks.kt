package com.bralavan.screenreader.service

object SpeechChunks {
    // Length cap of the first chunk and upper bound for the later ones.
    const val FIRST = 180
    const val REST = 1000

    /**
     * Split [text] into chunks of at most size-1 chars (clamped to 50..[REST]). The first chunk
     * ends at [firstLen] when that fits, else it is cut at up to [FIRST] chars.
     * Cuts prefer punctuation (EN/RTL) at >= a third of the cap, else the last space,
     * else a hard cut that never splits a surrogate pair. Blank chunks are dropped.
     */
    fun split(text: String, size: Int, firstLen: Int = 0): List<String> {
        val target = (size - 1).coerceIn(50, REST)
        // Short text that needs no custom first split is returned whole, even if blank.
        if (text.length <= FIRST && (firstLen < 1 || firstLen >= text.length)) return listOf(text)

        fun isPunct(c: Char) = c == '.' || c == '!' || c == '?' ||   // EN sentence punctuation
                c == '\u061f' || c == '\u060c' ||                         // Arabic question mark + comma
                c == ',' || c == '\n' || c == '\u061b' ||                 // EN comma / Arabic semicolon
                c == ';' || c == '\u2026' ||                              // EN semicolon / ellipsis
                c == ':' || c == '\u06d4'                                 // EN colon / Urdu full stop
        fun cut(start: Int, cap: Int): Int {
            var end = (start + cap).coerceAtMost(text.length)
            if (end == text.length) return end                             // rest fits
            val lastIndex = end - 1                                        // inclusive cut bound
            // Punctuation or spaces before a third of the cap are ignored so chunks are not tiny;
            // with cap 180 the cut stays at or after start+60.
            val minCut = start + cap / 3                                   // min sensible chunk end
            var j = -1
            if (minCut <= lastIndex) {
                for (i in lastIndex downTo minCut) if (isPunct(text[i])) {
                    j = i + 1; break
                }
            }
            if (j < 0 && minCut <= lastIndex) {
                // no punctuation: last space so words don't split
                for (i in lastIndex downTo minCut) if (text[i] == ' ' || text[i] == '\u00a0') {
                    j = i + 1; break
                }
            }
            end = if (j >= 0) j
            else if (end < text.length && text[end].isLowSurrogate() && end - 1 > start) end - 1
            else end
            return end
        }
        // Capacity estimate only, clamped to 2..64.
        val out = ArrayList<String>((text.length / (target / 2)).coerceIn(2, 64))
        var pos = 0
        // firstLen is used only when strictly inside the text and no longer than target; otherwise
        // the first chunk is cut at min(FIRST, target).
        val safeFirst = firstLen.coerceIn(1, text.length).takeIf { firstLen in 1 until text.length && it <= target }
            ?: cut(0, FIRST.coerceAtMost(target))
        out.add(text.substring(0, safeFirst))
        pos = safeFirst
        while (pos < text.length) {                                        // remaining chunks at <= target
            val end = cut(pos, target)
            out.add(text.substring(pos, end))
            pos = end
        }
        // Blank chunks are dropped here, so the result can be shorter than the number of cuts, or
        // empty.
        return out.filter { it.isNotBlank() }
    }
}
