/*
 * Turns schedule tasks into readable text through a caller-supplied resolver r(resourceId,
 * formatArgs), so no Context is held here. duration rounds a millisecond span to seconds, minutes
 * or hours and picks the number form. clock converts a 24-hour time to a 12-hour phrase with a
 * time-of-day period. whenText chooses the relative, daily or one-time wording, and describe and
 * confirm join it with the action text.
 */
package com.privarix.app.sched

import com.privarix.app.R
import kotlin.math.max

// Текстовое описание задач расписания: что и когда, время и длительность —
// через строковые ресурсы (fmd_sched_*/fmd_dur_*).
object SchedSay {

    // Выбор формы числа: 1, 2, 3–10 и остальные.
    private fun count(n: Long, one: Int, two: Int, few: Int, many: Int, r: (Int, Array<out Any>) -> String): String = when {
        // Forms for 1 and 2 get no arguments and must carry the number in their own text. The
        // forms for 3–10 and for all other counts receive n, so 0 or 11 uses the last form.
        n == 1L -> r.invoke(one, arrayOf<Any>()); n == 2L -> r.invoke(two, arrayOf<Any>()); n in 3L..10L -> r.invoke(few, arrayOf(n)); else -> r.invoke(many, arrayOf(n))
    }

    fun duration(ms: Long, r: (Int, Array<out Any>) -> String): String {
        // Rounds to the nearest second: 1499 ms gives 1 s and 1500 ms gives 2 s.
        val total = (ms + 500) / 1000
        if (total < 60) return count(total, R.string.fmd_dur_s1, R.string.fmd_dur_s2, R.string.fmd_dur_s_few, R.string.fmd_dur_s_many, r)
        // Rounds seconds to the nearest minute: 89 s gives 1 minute, 90 s gives 2, and 3570 s
        // gives 60, which falls through to hours as exactly 1 hour.
        val m = (total + 30) / 60
        if (m < 60) return count(m, R.string.fmd_dur_m1, R.string.fmd_dur_m2, R.string.fmd_dur_m_few, R.string.fmd_dur_m_many, r)
        // Example: 95 minutes gives h=1 and rem=35, so the hour text is joined with "35 minutes".
        // 90 minutes takes the half form and 75 minutes takes the quarter form.
        val h = m / 60; val rem = m % 60
        val hs = count(h, R.string.fmd_dur_h1, R.string.fmd_dur_h2, R.string.fmd_dur_h_few, R.string.fmd_dur_h_many, r)
        return when {
            rem == 0L     -> hs
            rem == 30L    -> r.invoke(R.string.fmd_dur_and_half, arrayOf(hs))
            rem == 15L    -> r.invoke(R.string.fmd_dur_and_quarter, arrayOf(hs))
            else          -> r.invoke(R.string.fmd_dur_and, arrayOf(hs, count(rem, R.string.fmd_dur_m1, R.string.fmd_dur_m2, R.string.fmd_dur_m_few, R.string.fmd_dur_m_many, r)))
        }
    }

    fun clock(hour: Int, minute: Int, r: (Int, Array<out Any>) -> String): String {
        // Both 0 and 12 become 12, and 13 becomes 1.
        val hr = (hour % 12).let { if (it == 0) 12 else it }
        val core = when (minute) {
            0    -> "$hr"
            30   -> r.invoke(R.string.fmd_sched_half, arrayOf(hr))
            15   -> r.invoke(R.string.fmd_sched_quarter, arrayOf(hr))
            else -> "$hr:${minute.toString().padStart(2, '0')}"
        }
        // The period is taken from the original 24-hour value, so 13:30 reads as half past 1 with
        // the noon period.
        return r.invoke(R.string.fmd_sched_at, arrayOf(core, r.invoke(period(hour), arrayOf<Any>())))
    }

    fun period(hour: Int): Int = when {
        hour in 4..11  -> R.string.fmd_sched_p_morning
        hour in 12..13 -> R.string.fmd_sched_p_noon
        hour in 14..17 -> R.string.fmd_sched_p_afternoon
        hour in 18..19 -> R.string.fmd_sched_p_evening
        else           -> R.string.fmd_sched_p_night
    }

    // Часть «когда»: относительное — остаток до срабатывания
    // (now<0 → полная задержка), ежедневное и однократное — по часам.
    fun whenText(t: SchedTask, r: (Int, Array<out Any>) -> String, now: Long = -1L): String {
        return if (t.relative) {
            // With a current time, the remaining wait is floored at one second, so a fire time
            // already passed still reads as "after 1 second".
            val rest = if (now < 0) t.delayMs else max(1_000L, t.atMillis - now)
            r.invoke(R.string.fmd_sched_after, arrayOf(duration(rest, r)))
        } else if (t.daily) {
            r.invoke(R.string.fmd_sched_daily, arrayOf(clock(t.hour, t.minute, r)))
        } else clock(t.hour, t.minute, r)
    }

    // Описание задачи: «{что} — {когда}».
    fun describe(t: SchedTask, r: (Int, Array<out Any>) -> String, now: Long = -1L): String {
        val w = whenText(t, r, now)
        return (when (t.act) {
            // A blank label falls back to the target.
            SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> r.invoke(R.string.fmd_sched_d_play, arrayOf(t.label.ifBlank { t.target }))
            SchedParse.Act.CALL      -> r.invoke(R.string.fmd_sched_d_call, arrayOf(t.label.ifBlank { t.target }))
            SchedParse.Act.OPEN_APP  -> r.invoke(R.string.fmd_sched_d_open, arrayOf(t.label.ifBlank { t.target }))
            SchedParse.Act.REMIND    -> r.invoke(R.string.fmd_sched_d_remind, arrayOf(t.target))
            SchedParse.Act.PROMPT    -> t.target
            SchedParse.Act.READ_MSGS -> r.invoke(R.string.fmd_sched_d_read, arrayOf<Any>())
        }) + " — " + w
    }

    // Подтверждение создания задачи.
    fun confirm(t: SchedTask, r: (Int, Array<out Any>) -> String): String {
        // No current time is passed, so a relative task is confirmed with its full delayMs.
        val w = whenText(t, r)
        return when (t.act) {
            SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> r.invoke(R.string.fmd_sched_ok_play, arrayOf(t.label.ifBlank { t.target }, w))
            SchedParse.Act.CALL      -> r.invoke(R.string.fmd_sched_ok_call, arrayOf(t.label.ifBlank { t.target }, w))
            SchedParse.Act.OPEN_APP  -> r.invoke(R.string.fmd_sched_ok_open, arrayOf(t.label.ifBlank { t.target }, w))
            // The when text comes first in these arguments, unlike the play, call and open forms.
            SchedParse.Act.REMIND    -> r.invoke(R.string.fmd_sched_ok_remind, arrayOf(w, t.target))
            SchedParse.Act.PROMPT    -> r.invoke(R.string.fmd_sched_ok_prompt, arrayOf(w, t.target))
            SchedParse.Act.READ_MSGS -> r.invoke(R.string.fmd_sched_ok_read, arrayOf(w))
        }
    }
}
