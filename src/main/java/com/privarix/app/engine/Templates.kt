/*
 * Expands {name} and {var:name} tokens in rule text by asking a caller-supplied Resolver for each
 * value, and lists the token names that a text contains. render and tokens share no state and can
 * be called in any order.
 */
package com.privarix.app.engine

/**
 * `{token}` template engine. A rule action's template text is rendered
 * against the values a [Resolver] produces.
 *
 *  - Token grammar: `{word}` or `{var:name}`; name = letters / digits /
 *    underscore. Unknown or malformed braces pass through literally.
 *  - Hard guards: single-pass (substituted values are never rescanned),
 *    20,000-char output cap, `{{` escapes a literal brace.
 *  - `{var:name}` tokens are passed to the [Resolver] with isVar = true.
 */
object Templates {

    /** `{name}`. */
    fun magicToken(name: String) = "{$name}"

    /** `{var:name}`. */
    fun varToken(name: String) = "{var:$name}"

    /**
     * Output cap. render stops consuming input once the buffer reaches it and trims any overshoot
     * from a long final value.
     */
    const val MAX_OUTPUT = 20_000

    fun interface Resolver {
        /** @return the substitution value, or null to leave the token
         *  literal. [isVar] is true for `{var:name}` tokens. */
        fun resolve(name: String, isVar: Boolean): String?
    }

    private fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '_'

    /** Substitute `{token}`s in [text]. Never recurses into substituted
     *  text; never exceeds [MAX_OUTPUT]. */
    fun render(text: String?, resolver: Resolver): String {
        // Text with no opening brace is returned as-is, and null becomes the empty string.
        if (text.isNullOrEmpty() || text.indexOf('{') < 0) return text ?: ""
        val out = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length && out.length < MAX_OUTPUT) {
            val c = text[i]
            // {{ emits a single {. A lone } is copied unchanged because only { starts a token.
            if (c == '{' && i + 1 < text.length && text[i + 1] == '{') {
                out.append('{'); i += 2; continue
            }
            if (c == '{') {
                val end = text.indexOf('}', i + 1)
                // The closing brace must be within 60 characters of the opening one and the name
                // must be non-empty, so {} or a brace with no closer is copied literally. On
                // failure only the { is copied and scanning resumes at the next character, so
                // {a{b} still resolves {b}.
                if (end > i + 1 && end - i <= 60) {
                    var name = text.substring(i + 1, end)
                    val isVar = name.startsWith("var:")
                    if (isVar) name = name.substring(4)
                    if (name.isNotEmpty() && name.all(::isNameChar)) {
                        // A null from the resolver leaves the whole token literal, again by
                        // copying just the brace and continuing.
                        resolver.resolve(name, isVar)?.let {
                            out.append(it); i = end + 1; continue
                        }
                    }
                }
            }
            out.append(c); i++
        }
        // The loop checks the cap only before each step, so one appended value can push past it.
        // The result is then cut back to exactly MAX_OUTPUT.
        return if (out.length > MAX_OUTPUT) out.substring(0, MAX_OUTPUT) else out.toString()
    }

    /** Names of the tokens found in [text]; `{{` escapes are skipped. */
    fun tokens(text: String?): List<String> {
        if (text.isNullOrEmpty()) return emptyList()
        // Deleting every {{ first stops an escaped brace from forming a token, e.g. {{a} yields
        // nothing. Unlike render there is no 60-character limit, and duplicates are kept in order
        // of appearance.
        return Regex("""\{(var:)?([\p{L}\p{N}_]+)\}""")
            .findAll(text.replace("{{", ""))
            .map { it.groupValues[2] }
            .toList()
    }
}
