package com.bralavan.screenreader.service

import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.util.Locale

/**
 * Spell the focused element aloud: read out the focused element's label character-by-character in
 * speech (emoji say their name).
 */
internal object Spell {

    const val MAX_CHARS = 2000

    // Speech names for letters, diacritics, digits and symbols, so each character is spoken clearly.
    private val AR_LETTERS = mapOf(
        'ا' to "ألف", 'أ' to "ألف همزة فوق", 'إ' to "ألف همزة تحت", 'آ' to "ألف مدّة", 'ء' to "همزة",
        'ؤ' to "واو همزة", 'ئ' to "ياء همزة", 'ب' to "باء", 'ت' to "تاء", 'ث' to "ثاء", 'ج' to "جيم",
        'ح' to "حاء", 'خ' to "خاء", 'د' to "دال", 'ذ' to "ذال", 'ر' to "راء", 'ز' to "زاي", 'س' to "سين",
        'ش' to "شين", 'ص' to "صاد", 'ض' to "ضاد", 'ط' to "طاء", 'ظ' to "ظاء", 'ع' to "عين", 'غ' to "غين",
        'ف' to "فاء", 'ق' to "قاف", 'ك' to "كاف", 'ل' to "لام", 'م' to "ميم", 'ن' to "نون", 'ه' to "هاء",
        'و' to "واو", 'ي' to "ياء", 'ى' to "ألف مقصورة", 'ة' to "تاء مربوطة", 'ـ' to "تطويل",
        'َ' to "فتحة", 'ُ' to "ضمة", 'ِ' to "كسرة", 'ْ' to "سكون", 'ّ' to "شدة",
        'ً' to "تنوين فتح", 'ٌ' to "تنوين ضم", 'ٍ' to "تنوين كسر",
        'پ' to "پاء", 'چ' to "چيم", 'گ' to "گاف", 'ڤ' to "ڤاء", 'ی' to "ياء فارسية", 'ک' to "كاف فارسية",
    )
    private val DIGITS_AR = arrayOf("صفر", "واحد", "اثنين", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة")
    private val DIGITS_EN = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
    private val SYM_AR = mapOf(
        ' ' to "مسافة", '\n' to "سطر جديد", '\t' to "مسافة جدولة",
        '.' to "نقطة", ',' to "فاصلة", '،' to "فاصلة", '؛' to "فاصلة منقوطة", ';' to "فاصلة منقوطة",
        ':' to "نقطتين", '?' to "علامة استفهام", '؟' to "علامة استفهام", '!' to "علامة تعجب",
        '-' to "شرطة", '_' to "شرطة سفلية", '(' to "قوس فتح", ')' to "قوس إغلاق", '[' to "قوس مربع فتح",
        ']' to "قوس مربع إغلاق", '{' to "قوس معقوف فتح", '}' to "قوس معقوف إغلاق", '"' to "علامة تنصيص",
        '\'' to "فاصلة علوية", '/' to "شرطة مائلة", '\\' to "شرطة مائلة عكسية", '@' to "آت",
        '#' to "شباك", '$' to "دولار", '%' to "نسبة مئوية", '٪' to "نسبة مئوية", '&' to "و",
        '*' to "نجمة", '+' to "زائد", '=' to "يساوي", '<' to "أصغر من", '>' to "أكبر من",
        '|' to "خط عمودي", '~' to "تيلدا", '^' to "علامة أس", '`' to "علامة نبر",
        '«' to "تنصيص فتح", '»' to "تنصيص إغلاق", '€' to "يورو", '£' to "جنيه", '×' to "ضرب", '÷' to "قسمة",
    )
    private val SYM_EN = mapOf(
        ' ' to "space", '\n' to "new line", '\t' to "tab", '.' to "dot", ',' to "comma", '،' to "comma",
        '؛' to "semicolon", ';' to "semicolon", ':' to "colon", '?' to "question mark", '؟' to "question mark",
        '!' to "exclamation mark", '-' to "dash", '_' to "underscore", '(' to "left paren", ')' to "right paren",
        '[' to "left bracket", ']' to "right bracket", '{' to "left brace", '}' to "right brace", '"' to "quote",
        '\'' to "apostrophe", '/' to "slash", '\\' to "backslash", '@' to "at", '#' to "hash", '$' to "dollar",
        '%' to "percent", '٪' to "percent", '&' to "and", '*' to "star", '+' to "plus", '=' to "equals",
        '<' to "less than", '>' to "greater than", '|' to "bar", '~' to "tilde", '^' to "caret", '`' to "backtick",
        '«' to "left quote", '»' to "right quote", '€' to "euro", '£' to "pound", '×' to "times", '÷' to "divided by",
    )

    /**
     * Zero-width joiner, variation selectors, skin-tone modifiers, the keycap mark and tag characters —
     * codepoints that combine with a preceding emoji into ONE visible glyph, so a family emoji reads
     * as a single name, not "man, zwj, woman, zwj, girl". Flags (two regional indicators) are kept as a pair.
     */
    private fun isJoiner(cp: Int): Boolean =
        cp == 0x200D || cp in 0xFE00..0xFE0F || cp in 0x1F3FB..0x1F3FF ||
            cp == 0x20E3 || cp in 0xE0020..0xE007F

    private fun isRegional(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    /**
     * True when [cluster] is an emoji (so it's spoken by name): any code point from U+1F000 up, BMP
     * symbol/pictograph emoji (U+2600–U+27BF), and any multi-unit cluster containing a joiner code point.
     */
    private fun isEmoji(cluster: String): Boolean {
        // Surrogate halves are below 0x1F000, so a lone high surrogate left by clipping is not
        // taken for an emoji here.
        val first = cluster.codePointAt(0)
        return first >= 0x1F000 ||
            first in 0x2600..0x27BF ||
            (cluster.length > 1 && cluster.codePoints().anyMatch { isJoiner(it) })
    }

    /** Speech name for one grapheme `g` (emoji described, digits/letters/symbols named), or the grapheme itself. */
    fun name(g: String, ar: Boolean): String {
        if (g.isEmpty()) return ""
        val ch = g[0]
        if (g.length == 1) {
            // Arabic letter names are used whatever the speech language, so an Arabic letter is
            // spelled the same in English mode.
            AR_LETTERS[ch]?.let { return it }
            (if (ar) SYM_AR else SYM_EN)[ch]?.let { return it }
            // ch - '0' gives 0..9 here, e.g. '7' maps to index 7, "seven" or "سبعة".
            if (ch in '0'..'9') return (if (ar) DIGITS_AR else DIGITS_EN)[ch - '0']
            // Arabic-Indic digits share the same name arrays, e.g. '٣' minus '٠' is 3.
            if (ch in '٠'..'٩') return (if (ar) DIGITS_AR else DIGITS_EN)[ch - '٠']
            if (ch in 'a'..'z') return ch.toString()
            if (ch in 'A'..'Z') return if (ar) "$ch كبير" else "capital $ch"
            // Reached only for whitespace not in the symbol maps, such as a no-break space; space,
            // tab and newline already have names.
            if (ch.isWhitespace()) return if (ar) "مسافة" else "space"
            // Non-ASCII capitals such as 'É' are spoken as their lowercase form plus the capital
            // marker.
            if (ch.isUpperCase()) {
                val lower = ch.lowercaseChar()
                return if (ar) "$lower كبير" else "capital $lower"
            }
        }
        // The raw emoji is appended after the prefix, so the speech engine supplies its name.
        if (isEmoji(g)) return (if (ar) "رمز تعبيري " else "emoji ") + g
        // Keycaps: 1️⃣ .. 9️⃣ / #️⃣ — read the base character, not "keycap".
        if (g.length == 2 && g[1] == '\u20E3') return name(g.substring(0, 1), ar)
        return g
    }

    /**
     * Split [text] (up to the cap) into the names to speak, one per grapheme cluster: each emoji —
     * including ZWJ-joined family/skin-tone sequences — reads out by name, letters, symbols and digits named.
     */
    fun names(text: String, ar: Boolean): List<String> {
        // take() counts UTF-16 units, not graphemes, so the cap can cut a surrogate pair or emoji
        // sequence; split then sees the fragment as its own cluster.
        val clipped = text.take(MAX_CHARS)
        return split(clipped).map { name(it, ar) }
    }

    /**
     * Split [text] into user-perceived character clusters. A run of code points joined by
     * ZWJ / VS16 / skin-tones is one cluster; a regional-indicator pair is one flag.
     */
    fun split(text: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            val start = i
            var cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // Keep a country flag (two regional-indicator symbols) together.
            if (isRegional(cp) && i < text.length && isRegional(text.codePointAt(i))) {
                // Only a pair is joined; a third regional indicator starts a new cluster, so three
                // in a row split as flag plus lone indicator.
                i += Character.charCount(text.codePointAt(i))
            }
            // Absorb any trailing joiner / VS16 / modifier, plus the code point each ZWJ glues on.
            while (i < text.length) {
                cp = text.codePointAt(i)
                if (!isJoiner(cp)) break
                i += Character.charCount(cp)
                // A ZWJ also consumes the code point after it, so man+ZWJ+woman stays one cluster;
                // a trailing ZWJ at the end of text just ends the cluster.
                if (cp == 0x200D && i < text.length) i += Character.charCount(text.codePointAt(i))
            }
            // Clusters are contiguous substrings, so joining the output back together always
            // reproduces the input exactly.
            out.add(text.substring(start, i))
        }
        return out
    }

    /** An element's readable label: text, else content description, else hint, else state description. */
    fun textOf(n: AccessibilityNodeInfo): String {
        fun ok(value: CharSequence?): String? =
            value?.toString()?.takeIf { it.isNotBlank() }

        // Node getters can throw once the node is stale; any failure falls back to an empty label.
        return try {
            ok(n.text)
                ?: ok(n.contentDescription)
                ?: (if (Build.VERSION.SDK_INT >= 26) ok(n.hintText) else null)
                ?: (if (Build.VERSION.SDK_INT >= 30) ok(n.stateDescription) else null)
                ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /** The full spoken sentence: all character names joined with a comma. */
    fun utterance(text: String, ar: Boolean): String =
        names(text, ar).joinToString(if (ar) "، " else ", ")

    /**
     * Speak the focused element's label character-by-character (emoji spoken by name) as ONE utterance.
     */
    fun run(s: ReaderService) {
        // Accessibility focus is preferred; input focus covers an edit field that has focus
        // without the accessibility cursor on it.
        val node = try {
            s.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
                ?: s.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (_: Throwable) {
            null
        }
        val text = node?.let(::textOf) ?: ""
        if (text.isEmpty()) {
            // An empty label plays a cue and a short message instead of silence, so the gesture is
            // seen to have run.
            s.sounds.event(7)
            Core.speak(s.getString(R.string.ia_empty), interrupt = false, assertive = false)
            return
        }
        // Arabic names are chosen only when the device locale language is "ar"; every other locale
        // gets English names.
        Core.speak(utterance(text, Locale.getDefault().language == "ar"), interrupt = false, assertive = false)
    }
}
