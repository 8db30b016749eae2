package com.privarix.app.lightning

/**
 * The recognizer vocabulary loaded from self_vocab.txt: one `key=value` per
 * line; blank lines, `#` comments and lines without `=` are skipped. Empty
 * when the resource is missing.
 */
object LtSelfVocab {
    /**
     * The resource is read once on first access. Later edits to the file have no effect until the
     * process restarts.
     */
    val map: Map<String, String> by lazy {
        val text = javaClass.getResourceAsStream("/com/privarix/app/lightning/self_vocab.txt")
            ?.bufferedReader()?.readLines().orEmpty()
        text.filter { it.isNotBlank() && !it.startsWith("#") && '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
    }
}
