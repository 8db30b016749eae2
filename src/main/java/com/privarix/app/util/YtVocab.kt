package com.privarix.app.util

/** Slovník načítaný z prostriedku `yt_vocab.txt` (riadky kľúč=hodnota,
 *  `#` = komentár). Neznámy kľúč vráti sám seba. */
object YtVocab {
    private val map: Map<String, String> by lazy {
        val txt = YtVocab::class.java.getResourceAsStream(
            "/com/privarix/app/util/yt_vocab.txt")
            ?.bufferedReader()?.readLines() ?: emptyList()
        // The key is the text before the first '=', the value all after it, so "a=b=c" maps a to
        // "b=c"; a later duplicate key replaces an earlier one.
        txt.filter { it.isNotBlank() && !it.startsWith("#") && it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=', it) }
    }
    fun get(k: String): String = map[k] ?: k
}
