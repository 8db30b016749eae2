package com.privarix.app.lightning

/**
 * LtCountdown — detects a spoken countdown and its length in seconds.
 *
 * A bare number in a line like "أنت عندك 10 ثواني" could be anything, so it is only
 * treated as a countdown when it sits next to countdown language.
 */
object LtCountdown {

    /** Seconds assumed when a countdown is announced without a number. */
    const val DEFAULT = 10

    /** Arabic + English number words. */
    private val UNITS: Map<String, Int> = HashMap<String, Int>().apply {
        fun put(n: Int, vararg ws: String) { for (w in ws) put(w, n) }
        put(1, "واحد", "وحده", "وحد", "one")
        put(2, "اثنين", "اثنتين", "ثنين", "ثنتين", "اتنين", "تنين", "اثنان", "two")
        put(3, "ثلاث", "ثلاثه", "ثلاثة", "تلات", "تلاته", "ثلث", "three")
        put(4, "اربع", "اربعه", "four")
        put(5, "خمس", "خمسه", "five")
        put(6, "ست", "سته", "سته", "six")
        put(7, "سبع", "سبعه", "seven")
        put(8, "ثمان", "ثمانيه", "ثماني", "ثمنيه", "ثمن", "تمن", "تمنيه", "تمانيه", "eight")
        put(9, "تسع", "تسعه", "nine")
        put(10, "عشر", "عشره", "ten")
        put(11, "احدعش", "حدعش", "حداش", "احداش", "احدعشر", "eleven")
        put(12, "اثنعش", "ثنعش", "اطنعش", "طنعش", "اثناعشر", "اثنيعشر", "twelve")
        put(13, "ثلطعش", "ثلاثطعش", "ثلتعش", "تلتاش", "thirteen")
        put(14, "اربعطعش", "اربعتعش", "اربعتاش", "fourteen")
        put(15, "خمسطعش", "خمستعش", "خمستاش", "fifteen")
        put(16, "ستطعش", "ستعش", "ستاش", "sixteen")
        put(17, "سبعطعش", "سبعتعش", "سبعتاش", "seventeen")
        put(18, "ثمنطعش", "ثمانطعش", "ثمنتعش", "تمنتاش", "eighteen")
        put(19, "تسعطعش", "تسعتعش", "تسعتاش", "nineteen")
        put(20, "عشرين", "عشرون", "twenty")
        put(30, "ثلاثين", "ثلاثون", "تلاتين", "thirty")
        put(40, "اربعين", "اربعون", "forty")
        put(50, "خمسين", "خمسون", "fifty")
        put(60, "ستين", "ستون", "sixty")
    }

    /** Seconds / time-unit words. */
    private val UNIT = Regex("^(ثواني|ثوان|ثواني|ثانيه|ثانيا|ثوانن|sec|secs|second|seconds|ث)$")

    /** The "two seconds" / "ثانيتين" idiom. */
    private val TWO = Regex("^(ثانيتين|ثانيتان)$")

    /** Minutes. */
    private val MIN = Regex("^(دقيقه|minute|minutes)$")

    /** Words that mark countdown context. */
    private val CUE = Regex(
        "عندك|لديك|معك|قدامك|امامك|مهله|مهلتك|مؤقت|موقت|وقتك|الوقت|خلال|غضون|يبدا|تبدا|ابدا|بدينا|يلا|هيا|جاوب|اجب|بسرعه"
            + "|عد تنازلي|العد|ثواني بس|بس "
            + "|you have|you've got|you got|timer|countdown|count down|starts|start|clock|within"
            + "|\\bgo\\b|\\bhurry|answer|quick|ready|\\bin \\d"
    )

    /** Time already PASSED — a past duration ("she took 20 seconds") is no countdown. */
    private val PAST = Regex("قبل|\\bago\\b|\\btook\\b|later|بعد شوي")

    /** "the timer/clock starts now" — a countdown with no number spoken. */
    private val NOW = Regex(
        "(الوقت|وقتك|المؤقت|الموقت|العد) ?(يبدا|بدا|بيبدا|راح يبدا|يبتدي|ابتدا)( من)? ?(الان|الحين|هلا|هلق|اللحظه)?"
            + "|(يبدا|بدا) الوقت|انطلق الوقت|ابدا الحين|ابدا الان"
            + "|(your |the )?time starts now|(the )?clock starts now|(the )?clock is ticking"
            + "|timer starts now|starting now|your time begins"
    )

    /**
     * The countdown in [s], as seconds — or null if it isn't one.
     *
     * A spoken duration counts only next to a cue word and without a past-tense marker;
     * a descending count ("three, two, one") counts on its own; a "time starts now" line
     * without a number falls back to [known], then [DEFAULT].
     */
    fun detect(s: String, known: Int? = null): Int? {
        if (s.isBlank()) return null
        val secs = seconds(s)
        // The 2..120 range keeps one-second and over-two-minute durations out; those can still
        // return through the "time starts now" branch.
        if (secs in 2..120 && CUE.containsMatchIn(s) && !PAST.containsMatchIn(s)) return secs
        val seq = sequence(s)
        if (seq != null) return seq
        // A number spoken without a cue word is still used here when the line says time is
        // starting, before falling back to the caller's known value.
        if (NOW.containsMatchIn(s)) return secs ?: known ?: DEFAULT
        return null
    }

    /** Seconds as spoken: "ten seconds", "عشر ثواني", "two minutes". */
    fun seconds(s0: String): Int? {
        val tok = tokens(s0)
        for (i in tok.indices) {
            val t = tok[i]
            if (TWO.matches(t)) return 2
            // A lone "ث" as the very first token is not read as a seconds abbreviation.
            if (UNIT.matches(t) && t == "ث" && i == 0) continue
            // Only counts from 1 to 120 are accepted before a seconds word; a larger number lets
            // the scan move on to later tokens.
            if (UNIT.matches(t)) numberBefore(tok, i)?.let { if (it in 1..120) return it }
            if (MIN.matches(t)) {
                val unit = tok.getOrNull(i - 1)
                // "half a minute" has the article between, so the word two tokens back is checked
                // as well.
                val half = unit == "half" || unit == "نص" || unit == "نصف" ||
                    (unit == "a" && tok.getOrNull(i - 2) == "half")
                val q = unit == "quarter" || unit == "ربع"
                // "half a minute", "half minute", "نص دقيقة", "ربع دقيقة"
                if (half) return 30
                if (q) return 15
                // A minute count with no number before it means one minute; anything over 120
                // seconds (three minutes and up) also collapses to 60 rather than being rejected.
                return (numberBefore(tok, i)?.let { it * 60 } ?: 60)
                    .takeIf { it <= 120 } ?: 60
            }
        }
        return null
    }

    /**
     * A countdown given as a descending sequence — "ثلاثة اثنين واحد",
     * "three, two, one" — returned as its starting number (3 to 10).
     */
    fun sequence(s: String): Int? {
        val words = tokens(s).map { word(it) }
        // Needs three consecutive number tokens; fewer than three tokens gives an empty range and
        // null.
        for (i in 0 until words.size - 2) {
            val a = words[i] ?: continue
            val b = words[i + 1] ?: continue
            val c = words[i + 2] ?: continue
            // Starting at 3 or more keeps "two one zero"-style pairs and stray short runs out;
            // e.g. "five four three" returns 5.
            if (a in 3..10 && b == a - 1 && c == a - 2) return a
        }
        return null
    }

    /** Arabic-Indic and Persian digits → ASCII digits. */
    private fun digits(s: String): String =
        s.map {
            when (it) {
                in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
                in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
                else -> it
            }
        }.joinToString("")

    /** Split on anything that isn't a Unicode letter/number, expanding "15s" → "15 s". */
    fun tokens(s: String): List<String> {
        // Digits are normalised first, so "١٥ثانيه" also splits into "15 ثانيه".
        val spaced = digits(s)
            .replace(Regex("(\\d)([\\p{L}])"), "$1 $2")
        // Empty pieces from leading or trailing separators are dropped so indices line up with
        // real words.
        return spaced.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    }

    /**
     * The number spoken right before token [i]: a "<unit> عشر" pair (11..19), a tens/units
     * pair in either order ("twenty five", "خمس وعشرين"), or a single number word.
     */
    private fun numberBefore(tok: List<String>, i: Int): Int? {
        if (i <= 0) return null
        val w = tok[i - 1]
        // "عشر" after a units word forms a teen ("خمس عشر" = 15), so this pair is tried before
        // reading "عشر" alone as 10.
        if ((w == "عشر" || w == "عشره") && i >= 2) {
            val unit = word(tok[i - 2])?.takeIf { it in 1..9 }
                ?: if (tok[i - 2] == "احد" || tok[i - 2] == "حدى") 1 else null
            if (unit != null) return unit + 10
        }
        val n = word(w) ?: return null
        if (i >= 2) {
            val prev = word(tok[i - 2])
            if (prev != null) {
                // Tens after units, as in "خمس وعشرين" = 5 + 20 = 25; the "و" is stripped by
                // word().
                if (n % 10 == 0 && n >= 20 && prev in 1..9) return prev + n
                // Tens before units, as in "twenty five" = 20 + 5 = 25.
                if (prev % 10 == 0 && prev >= 20 && n in 1..9) return prev + n
            }
        }
        return n
    }

    /** Whole string → number: digits first, then Arabic + English number words. */
    fun word(w0: String): Int? {
        // Trims dashes and the Arabic and Latin commas that can cling to a spoken number.
        val w = w0.trim().trim('-', '\u060c', ',')
        w.toIntOrNull()?.let { return it }
        UNITS[w]?.let { return it }
        // Leading conjunction "و" ("and"), as in "وعشرين".
        if (w.startsWith("\u0648") && w.length > 2) UNITS[w.substring(1)]?.let { return it }
        // Leading definite article "ال".
        if (w.startsWith("ال") && w.length > 3) UNITS[w.substring(2)]?.let { return it }
        return null
    }
}
