/*
 * Classifies text into one of four Arabic mood labels, judges whether partial text is unfinished,
 * and maps an explicit style request to a style key. Each pattern is tried against both the
 * LtSelfParse.norm form and the raw text, so a phrase counts if it matches in either form.
 */
package com.privarix.app.lightning

object LtMood {

    private val CONNECTORS = Regex(
        "(?:^|\\s)(و|بس|لكن|لأن|لان|عشان|علشان|اللي|إلي|يعني|بعدين|أو|او|لو|إذا|اذا|ثم|بعد|في|فيه|من|على|عن|مع|حتى|ممكن|شو|كيف|ليش|علشان|um+|uh+|like)\$"
    )

    fun detect(text: String): String {
        val t = text.trim()
        // Blank input gets the neutral label without running any pattern.
        if (t.isEmpty()) return "عادي"
        val n = LtSelfParse.norm(t)
        val funny = Regex("هها+|هه+|يضحك|نكتة|joke|funny|كوميد|يا بعدي|يا وحش", RegexOption.IGNORE_CASE)
        val sarcastic = Regex(
            "يا سلام|وياك|ما شاء الله عليك|طبعاً طبعاً|sure buddy|yeah right|ساخر|irony",
            RegexOption.IGNORE_CASE
        )
        val hot = Regex("زفت|خايس|تعبت|غبي|ياخي|ما يمدي|damn|stupid|idiot|angry|mad", RegexOption.IGNORE_CASE)
        // The order of the branches decides ties: text that matches both a funny pattern and a hot
        // pattern gets the funny label.
        return when {
            funny.containsMatchIn(n) || funny.containsMatchIn(t) -> "مرح"
            sarcastic.containsMatchIn(n) || sarcastic.containsMatchIn(t) -> "ساخر"
            hot.containsMatchIn(n) || hot.containsMatchIn(t) -> "عصبي"
            else -> "عادي"
        }
    }

    /** True when the partial text looks unfinished: a trailing connector word or mark, or a drawn-out letter. */
    fun endsWithConnector(partial: String): Boolean {
        val t = partial.trim()
        // Empty or one-character text counts as unfinished.
        if (t.length < 2) return true
        if (CONNECTORS.containsMatchIn(t)) return true
        if (charArrayOf('و', '،', ',', '-', '–').contains(t.last())) return true
        // Keeps the part after the last space, then the part of that after the last Arabic comma.
        val word = t.substringAfterLast(' ').substringAfterLast('،')
        if (word.length >= 3) {
            // Three equal characters in a row, as in sooo, mark a stretched word.
            if (word.toCharArray().toList().windowed(3).any { it[0] == it[1] && it[1] == it[2] }) return true
        }
        return false
    }

    fun styleCommand(text: String): String? {
        val n = LtSelfParse.norm(text)
        fun hit(pattern: String): Boolean {
            val re = Regex(pattern, RegexOption.IGNORE_CASE)
            return re.containsMatchIn(n) || re.containsMatchIn(text)
        }
        // The first matching branch wins, and null means no style request was found.
        return when {
            hit("بأسلوب\\s*ساخر|اسلوب\\s*ساخر|style\\s*sarcast") -> "sarcastic"
            hit("بأسلوب\\s*كوميد|اسلوب\\s*كوميد|style\\s*comic") -> "comic"
            hit("بأسلوب\\s*مرح|اسلوب\\s*مرح|style\\s*play") -> "playful"
            hit("بأسلوب\\s*عصبي|اسلوب\\s*عصبي|style\\s*heat") -> "heated"
            hit("بأسلوب\\s*رسمي|اسلوب\\s*رسمي|فصحى|style\\s*formal") -> "formal"
            hit("اسلوب\\s*تلقائي|style\\s*auto") -> "auto"
            else -> null
        }
    }
}
