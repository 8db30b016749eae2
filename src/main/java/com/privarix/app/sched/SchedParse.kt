/*
 * Turns one spoken or typed request into a Parsed value without any network call. parse first
 * normalizes the text with norm, then checks for a cancel request, then a list request. Otherwise
 * it looks for a time: a relative span such as a number of minutes, or failing that a clock time.
 * The matched time phrase and any daily phrase are cut from the text, a leading verb from VERBS
 * picks the action and is cut too, and what is left becomes the target. SchedRunner also uses norm
 * to compare contact and app names, so both sides of a comparison use the same letter forms.
 */
package com.privarix.app.sched

import java.time.ZonedDateTime

/**
 * Offline parser for scheduling requests (Arabic, Gulf wording, and English): "ذكرني بالدوا
 * الساعة 8 الصبح", "اتصل بأحمد بعد ساعة ونص", "say hello at 08:00", list ("وش المهام اللي عندي")
 * and cancel ("الغ مهمة الساعة 5", "الغ المؤقت"). Null when the text is none of these or names no
 * time, so the caller hands it on.
 */
object SchedParse {

    /**
     * SCHEDULE carries an action, target and time; LIST carries nothing, and CANCEL carries only
     * the cancel fields.
     */
    enum class Kind { SCHEDULE, LIST, CANCEL }

    /**
     * PROMPT is the default when no verb leads the text; the runner then shows and speaks the
     * target as it stands.
     */
    enum class Act { CALL, OPEN_APP, RUN_RULE, READ_MSGS, PLAY, REMIND, PROMPT }

    /** When a task fires: [atMillis] always; [delayMs] > 0 for a timer; hour/minute local time. */
    data class When(val relative: Boolean, val delayMs: Long, val hour: Int, val minute: Int,
                    val atMillis: Long, val daily: Boolean)

    /**
     * cancelHour is -1 when no hour was named; the three cancel fields are set only for
     * Kind.CANCEL.
     */
    data class Parsed(
        val kind: Kind,
        val act: Act = Act.PROMPT,
        val target: String = "",
        val whenAt: When? = null,
        val cancelHour: Int = -1,
        val cancelTimer: Boolean = false,
        val cancelAll: Boolean = false,
    )

    /** Lowercase, one Arabic letter form (alef, teh marbuta, yeh), no diacritics, Latin digits, single spaces. */
    fun norm(s: String): String {
        val b = StringBuilder(s.length)
        /**
         * Lowercasing first means every Latin pattern below is written in lowercase only.
         */
        for (ch in s.lowercase()) {
            // Arabic-Indic and extended Arabic-Indic digits map to Latin digits by their offset
            // from that set's zero, so the \d patterns can read them.
            when (ch) {
                'أ', 'إ', 'آ', 'ٱ' -> b.append('ا')
                'ة' -> b.append('ه')
                'ى' -> b.append('ي')
                'ؤ' -> b.append('و')
                'ئ' -> b.append('ي')
                'ـ' -> {}
                in '\u064B'..'\u0652' -> {}
                in '٠'..'٩' -> b.append('0' + (ch - '٠'))
                in '۰'..'۹' -> b.append('0' + (ch - '۰'))
                '،', '؟', '?', '!', '.', ',' -> b.append(' ')
                else -> b.append(ch)
            }
        }
        /**
         * Punctuation has already become spaces, so collapsing whitespace leaves the single spaces
         * the patterns expect.
         */
        return b.toString().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Matches anywhere in the text, so a list request needs no leading verb; it is checked only
     * after a cancel request has been ruled out.
     */
    private val LIST_RX = Regex("(?U)(وش|ايش|شو|ما هي|اعرض|عطني) ?(ال)?(مهام|موقتات|مواعيد|التذكيرات)|\\b(list|show|what are)( my)? (scheduled )?(tasks|timers|reminders)\\b|\\bmy (scheduled )?(tasks|timers|reminders)\\b")
    /**
     * Anchored at the start, so a cancel word inside a longer sentence does not make it a cancel
     * request.
     */
    private val CANCEL_RX = Regex("(?U)^(الغ|الغي|الغاء|امسح|احذف|شيل|وقف|cancel|delete|remove|stop)\\b")
    private val TIMER_RX = Regex("موقت|منبه|timer")
    /**
     * Counts only when neither an hour nor a timer word was named.
     */
    private val ALL_RX = Regex("(?U)\\b(كل|جميع|all|every)\\b")
    /**
     * Checked and stripped before the time is read, so a daily phrase never ends up in the target.
     */
    private val DAILY_RX = Regex("(كل يوم|يوميا|every day|everyday|daily)")

    // Units: seconds, minutes, hours (with the Arabic dual forms meaning two).
    private val UNIT_S = "ثانيه|ثواني|ثوان|ثانيتين|seconds?|secs?"
    private val UNIT_M = "دقيقه|دقايق|دقائق|دقيقتين|minutes?|mins?"
    private val UNIT_H = "ساعه|ساعات|ساعتين|hours?|hrs?"
    /**
     * Group 2 is the optional count with its trailing space, group 3 is the unit, and group 5 is
     * the half or quarter add-on.
     */
    private val REL_RX = Regex("(?U)(بعد|خلال|\\bin|\\bafter) (\\d+(?:\\.\\d+)? )?($UNIT_S|$UNIT_M|$UNIT_H)( (و ?نص|و ?ربع|and a half|and a quarter))?")
    /**
     * Group 1 is the hour and group 2 the minutes; the optional tail holds an am/pm mark, a half
     * or quarter phrase and a part-of-day word. The hour needs a leading "at", "@" or the hour
     * word.
     */
    private val CLOCK_RX = Regex("(?U)(?:(?:الساعه|ساعه|\\bat|@) ?)(\\d{1,2})(?:[:.](\\d{2}))?( ?(am|pm|a\\.m|p\\.m))?( (و ?نص|و ?ربع|الا ربع))?( (الصبح|الصباح|صباحا|الفجر|الظهر|الضهر|العصر|المغرب|مساء|المسا|الليل|بالليل|في الليل|in the morning|in the evening|at night))?")
    /**
     * Needs am/pm or a part-of-day word right after the number, so a bare count on its own is not
     * read as a time.
     */
    private val BARE_RX = Regex("(?U)\\b(\\d{1,2})(?:[:.](\\d{2}))? ?(الصبح|الصباح|صباحا|العصر|المغرب|مساء|المسا|الليل|بالليل|am|pm)\\b")
    private val HHMM_RX = Regex("(?U)\\b(\\d{1,2}):(\\d{2})\\b")

    /**
     * Tried in list order, each anchored at the start of what is left once the time has been cut;
     * the first match wins.
     */
    private val VERBS: List<Pair<Regex, Act>> = listOf(
        Regex("^(اقرا|اقرالي|read)( لي| me)? (ال)?(رسائل|رسايل|الرسائل|messages|my messages)") to Act.READ_MSGS,
        Regex("^(اتصل|اتصلي|كلم|دق علي|call|phone|ring)( ب| علي)? ?") to Act.CALL,
        Regex("^(افتح|افتحي|شغل تطبيق|open|launch)( تطبيق| app)? ?") to Act.OPEN_APP,
        Regex("^(نفذ|نفذي|طبق|run)( ال| )?(قاعده|rule)? ?") to Act.RUN_RULE,
        Regex("^(شغل|شغلي|play)( لي| me)? ?") to Act.PLAY,
        Regex("^(ذكرني|ذكريني|نبهني|remind me( to| about| of)?|say|قل|قول)( ب| ان| عن)? ?") to Act.REMIND,
    )

    fun parse(text: String, now: ZonedDateTime): Parsed? {
        val t = norm(text)
        if (t.isEmpty()) return null
        // A cancel word alone is not enough. It also needs an hour, a timer word, an "all" word or
        // a task word; otherwise the text is parsed on as a schedule request.
        if (CANCEL_RX.containsMatchIn(t)) {
            // Only the prefixed clock form is read here; an hour above 23 counts as none.
            val hour = CLOCK_RX.find(t)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 0..23 } ?: -1
            val timer = TIMER_RX.containsMatchIn(t)
            val all = hour < 0 && !timer && ALL_RX.containsMatchIn(t)
            if (hour >= 0 || timer || all || Regex("مهمه|مهام|تذكير|task|reminder").containsMatchIn(t))
                return Parsed(Kind.CANCEL, cancelHour = hour, cancelTimer = timer, cancelAll = all)
        }
        if (LIST_RX.containsMatchIn(t)) return Parsed(Kind.LIST)

        var rest = t
        val daily = DAILY_RX.containsMatchIn(rest)
        rest = rest.replace(DAILY_RX, " ")
        val nowMs = now.toInstant().toEpochMilli()
        var w: When? = null

        // A relative span is tried first; the clock search runs only when none is found.
        REL_RX.find(rest)?.let { m ->
            val unit = m.groupValues[3]
            // Arabic dual forms carry their own count ("ساعتين" = two hours).
            val n = m.groupValues[2].trim().toDoubleOrNull()
                ?: if (unit.endsWith("تين")) 2.0 else 1.0
            val unitMs = when {
                Regex("^($UNIT_S)$").matches(unit) -> 1_000L
                Regex("^($UNIT_M)$").matches(unit) -> 60_000L
                else -> 3_600_000L
            }
            val frac = when {
                m.groupValues[5].contains("نص") || m.groupValues[5].contains("half") -> 0.5
                m.groupValues[5].contains("ربع") || m.groupValues[5].contains("quarter") -> 0.25
                else -> 0.0
            }
            val ms = ((n + frac) * unitMs).toLong()
            // A zero span is ignored, and the clock forms are tried instead.
            if (ms > 0) {
                val at = now.plusNanos(ms * 1_000_000)
                // The stored hour and minute are those of the firing instant; a timer is never
                // daily.
                w = When(true, ms, at.hour, at.minute, nowMs + ms, false)
                rest = rest.removeRange(m.range)
            }
        }
        if (w == null) {
            // A prefixed clock time is preferred, then a number with a part-of-day word, then a
            // plain h:mm.
            val m = CLOCK_RX.find(rest) ?: BARE_RX.find(rest) ?: HHMM_RX.find(rest)
            if (m != null) {
                val g = m.groupValues
                val words = m.value
                var h = g[1].toInt()
                var min = g.getOrNull(2)?.toIntOrNull() ?: 0
                // An out-of-range hour or minute rejects the whole request rather than being
                // clamped.
                if (h > 23 || min > 59) return null
                when {
                    words.contains("و نص") || words.contains("ونص") -> min = 30
                    // A quarter-to phrase steps back one hour with wraparound: 5 becomes 4:45, and
                    // 0 becomes 23:45.
                    words.contains("الا ربع") -> { min = 45; h = (h + 23) % 24 }
                    words.contains("و ربع") || words.contains("وربع") -> min = 15
                }
                val pm = Regex("pm|p\\.m|العصر|المغرب|مساء|المسا|الليل|evening|night|الظهر|الضهر").containsMatchIn(words)
                val am = Regex("am|a\\.m|الصبح|الصباح|صباحا|الفجر|morning").containsMatchIn(words)
                // A 24-hour form ("08:00", "17:30") is taken as written; a spoken hour (1-12)
                // without a period is the next of its two clock times.
                val written24 = g[1].length == 2 && g[1].startsWith("0") || h == 0 || h > 12
                // A pm or evening word moves 1 to 11 up by 12; an am or morning word turns 12 into
                // 0.
                if ((h in 1..11 || h == 0 && words.contains("الا ربع")) && pm) h += 12
                else if (h == 12 && am) h = 0
                var at = now.withHour(h).withMinute(min).withSecond(0).withNano(0)
                // Example at 14:00: "at 3" gives 03:00, which has passed, so 15:00 the same day is
                // taken. At 23:00, "at 8" finds both 08:00 and 20:00 past and moves to 08:00
                // tomorrow. Times with a period or in 24-hour form fire today if still ahead, else
                // tomorrow.
                if (!pm && !am && !written24 && h in 1..12) {
                    val later = at.plusHours(12)
                    at = when {
                        at.isAfter(now) -> at
                        h != 12 && later.isAfter(now) && later.dayOfYear == now.dayOfYear -> later
                        else -> at.plusDays(1)
                    }
                } else if (!at.isAfter(now)) at = at.plusDays(1)
                // The daily flag is applied only to clock times.
                w = When(false, 0L, at.hour, at.minute, at.toInstant().toEpochMilli(), daily)
                rest = rest.removeRange(m.range)
            }
        }
        // No time means the text is not a scheduling request, and null lets the caller try other
        // handlers.
        val whenAt = w ?: return null

        rest = rest.replace(Regex("\\s+"), " ").trim()
        var act = Act.PROMPT
        for ((rx, a) in VERBS) {
            val m = rx.find(rest) ?: continue
            act = a
            // Reading messages takes no target, so everything left is dropped.
            rest = if (a == Act.READ_MSGS) "" else rest.removeRange(m.range)
            break
        }
        // Joining words left at either end by the time phrase ("... at", "الساعه ...").
        val target = rest.replace(Regex("(?U)^(ب|علي|ان|to|at|on|و)\\b ?|\\b(at|on|في|علي)$"), "").trim()
        // Any action except reading messages needs something left to act on; otherwise the request
        // is dropped.
        if (target.isEmpty() && act != Act.READ_MSGS) return null
        return Parsed(Kind.SCHEDULE, act, target, whenAt)
    }
}
