package com.privarix.app.lightning

/**
 * The assistant's text for [key] from its vocabulary (self_vocab.txt, read by key), formatted with
 * [args]; the key itself when the vocabulary does not hold it, so callers that compare against the
 * key can tell.
 */
fun localize(key: String, vararg args: Any?): String {
    val text = LtSelfVocab.map[key] ?: return key
    return if (args.isEmpty()) text else text.format(*args)
}
