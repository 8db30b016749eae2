/*
 * leaf cuts a view id down to its name part, and friendly turns that name into lowercase words.
 * friendly removes one known prefix, splits on '_', '-', '.' and case changes, and drops noise
 * words and lone digits. It returns null when nothing meaningful is left. localSummary works
 * separately: it normalises whitespace in a list of strings, filters them, keeps the first
 * distinct ones in order, and joins them within a character limit.
 */
package com.bralavan.screenreader.service

/**
 * Gives unlabelled clickables a spoken name derived from their `resource-id`
 * instead of their position.
 *
 *  - `btn_delete_chat`     → "delete chat"
 *  - `tabs.instagram.com:id/reel_tab` → "reel tab"
 */
object ResourceIdNames {

    /** Words we drop because they carry no meaning for a human ear. */
    private val DROP = setOf(
        "view", "layout", "container", "root", "content", "main", "frame",
        "linear", "relative", "constraint", "scroll", "recycler", "list",
        "grid", "group", "wrapper", "holder", "item", "row", "col", "column",
        "stub", "space", "divider", "backdrop", "scrim", "overlay")

    /** Hungarian-style prefixes that never help a listener. */
    private val PREFIX = listOf(
        "btn_", "button_", "iv_", "img_", "image_", "ic_", "icon_", "action_",
        "fab_", "tv_", "txt_", "text_", "label_", "lbl_", "menu_", "nav_",
        "tab_", "chip_", "toggle_", "switch_", "cb_", "check_", "radio_",
        "seek_", "slider_", "progress_", "bar_", "toolbar_", "appbar_")

    /**
     * Turn a resource-id ("btn_delete_chat", "com.app:id/reel_tab") into a
     * short spoken label ("delete chat", "reel tab"). Returns null when no
     * useful name can be derived (empty id, or only noise words).
     */
    fun friendly(vid: String): String? {
        var s = leaf(vid)
        // An id with no name part, such as a blank id or one ending in '/', gives null.
        if (s.isEmpty()) return null
        // Strip one leading prefix, case-insensitively.
        val lower = s.lowercase()
        // Only the first matching prefix is removed. 'btn_' alone leaves an empty string and so
        // gives null. 'btnDelete' keeps 'btn', because every prefix needs its underscore.
        for (p in PREFIX) {
            // Matching is done on the lowercased copy, but the cut is made on the original, so the
            // casing of the rest is kept for camelCase splitting.
            if (lower.startsWith(p)) { s = s.substring(p.length); break }
        }
        // camelCase + snake_case → word tokens.
        val words = ArrayList<String>(6)
        val cur = StringBuilder()
        // flush turns the collected characters into one lowercased word. It discards the word when
        // it is a lone digit or appears in DROP, so 'item_row' yields no words.
        fun flush() {
            if (cur.isEmpty()) return
            val w = cur.toString(); cur.setLength(0)
            val lc = w.lowercase()
            // Single digits are dropped. Longer numbers are kept, and an all-digit result is
            // rejected later.
            if (w.length == 1 && w[0].isDigit()) return
            // Drop noise words.
            if (lc in DROP) return
            words.add(lc)
        }
        for (i in s.indices) {
            val c = s[i]
            // Separators end the current word and are never kept.
            if (c == '_' || c == '-' || c == '.') { flush(); continue }
            // This splits "deleteChat" before the C, and "URLBar" before the B. The capital stays
            // at the start of the new word.
            if (c.isUpperCase() && cur.isNotEmpty() &&
                (cur.last().isLowerCase() ||
                    (i + 1 < s.length && s[i + 1].isLowerCase()))) {
                flush()
            }
            cur.append(c)
        }
        flush()
        if (words.isEmpty()) return null
        // Reject names made only of digits, or a single one-letter word.
        if (words.all { it.all(Char::isDigit) }) return null
        if (words.size == 1 && words[0].length < 2) return null
        return words.joinToString(" ")
    }

    /** Name part of a `package:id/name` or dotted id. */
    fun leaf(vid: String): String {
        val v = vid.trim()
        if (v.isEmpty()) return ""
        // With a slash, only the text after the first slash counts, so 'com.app:id/reel_tab' gives
        // 'reel_tab'.
        val slash = v.indexOf('/')
        // Without a slash, the text after the last colon and then after the last dot is used. For
        // "a.b.reelTab" that gives "reelTab".
        val afterSlash = if (slash >= 0) v.substring(slash + 1) else v.substringAfterLast(':').substringAfterLast('.')
        return afterSlash.trim()
    }

    /**
     * Compact "what is on this screen" line from scraped content strings —
     * de-duplicated, de-noised, limited to [maxItems] entries and [maxChars]
     * characters.
     */
    fun localSummary(lines: List<String>, maxItems: Int = 10, maxChars: Int = 400): String {
        val seen = LinkedHashSet<String>()
        for (raw in lines) {
            // Newlines and runs of whitespace become single spaces before the length checks.
            val s = raw.replace('\n', ' ').trim().replace(Regex("\\s+"), " ")
            // Lines shorter than 2 or longer than 80 characters are skipped. Long ones are usually
            // body text rather than labels.
            if (s.length < 2 || s.length > 80) continue
            // Skip pure numbers / single symbols / obvious coordinates.
            if (s.all { it.isDigit() || it.isWhitespace() || it in ".:/-" }) continue
            // Exact duplicates after whitespace normalisation collapse into one entry, and the
            // order of first appearance is kept.
            seen.add(s)
            // The limit counts distinct entries, since a duplicate leaves the set size unchanged.
            if (seen.size >= maxItems) break
        }
        if (seen.isEmpty()) return ""
        val joined = seen.joinToString(", ")
        // The cut leaves room for the ellipsis, so the result never exceeds maxChars.
        return if (joined.length > maxChars) joined.take(maxChars - 1).trimEnd() + "…" else joined
    }
}
