/*
 * Defines the three scheduling tools offered to the model and carries out calls to them.
 * functions() describes each tool as a JSON schema. localCall() turns text that SchedParse
 * understands into the same call form, so both paths reach exec(). For schedule_task, exec() asks
 * build() to turn the arguments into a SchedTask and hands it to Scheduler. For listing and
 * cancelling, exec() reads SchedStore, and every answer goes back as an Lt.ok or Lt.fail object
 * with a sentence to speak.
 */
package com.privarix.app.sched

import android.content.Context
import com.bralavan.screenreader.service.ServiceUtils.jsonOf
import com.privarix.app.R
import com.privarix.app.lightning.Lt
import com.privarix.app.lightning.LtCall
import com.privarix.app.sched.SchedParse.Act
import com.privarix.app.sched.SchedParse.Kind
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.ZonedDateTime

/**
 * The scheduling tools offered to the model: their catalog ([functions])
 * and their execution ([exec]). [exec] arms schedule_task tasks via
 * [build] + [Scheduler]; the tasks fire later on their own.
 */
object SchedTools {
    const val SCHEDULE = "schedule_task"
    const val LIST = "list_scheduled_tasks"
    const val CANCEL = "cancel_scheduled_task"
    /**
     * exec() dispatches on exactly these three names; any other name falls through to "unknown
     * tool".
     */
    val NAMES = setOf(SCHEDULE, LIST, CANCEL)

    /** The action names the model may use. */
    val ACTS = listOf("call", "open_app", "run_rule",
            "read_messages", "play", "remind", "prompt")

    /**
     * Lowercases the input and accepts short aliases such as "open" or "rule", so build() takes
     * more than the enum lists; anything else is null and build() reports "unknown action".
     */
    private fun actOf(s: String): Act? = when (s.lowercase()) {
        "call" -> Act.CALL
        "open_app", "open" -> Act.OPEN_APP
        "run_rule", "rule" -> Act.RUN_RULE
        "read_messages", "read" -> Act.READ_MSGS
        "play" -> Act.PLAY
        "remind" -> Act.REMIND
        "prompt" -> Act.PROMPT
        else -> null
    }

    /**
     * Each props entry maps a parameter name to (type, description). An "enum" array is added only
     * for names present in enums, and "required" is left out entirely when the list is empty.
     */
    private fun fn(n: String, d: String, props: Map<String, Pair<String, String>>,
                   required: List<String>, enums: Map<String, List<String>> = emptyMap()):
            JsonObject = JsonObject().apply {
        addProperty("name", n)
        addProperty("description", d)
        add("parameters", jsonOf("type", "object").apply {
            add("properties", JsonObject().apply {
                for ((k, tp) in props) add(k, JsonObject().apply {
                    addProperty("type", tp.first)
                    addProperty("description", tp.second)
                    enums[k]?.let { add("enum", JsonArray().apply { it.forEach { v -> add(v) } }) }
                })
            })
            if (required.isNotEmpty()) add("required", JsonArray().apply { required.forEach { add(it) } })
        })
    }

    /**
     * The linkedMapOf arguments keep the parameters in the order written.
     */
    fun functions(): List<JsonObject> = listOf(
        fn(SCHEDULE, "Schedule a task or timer for later, when the user names a clock time (الساعة 5, 8 الصبح), a delay (بعد دقيقة, بعد 5 ثواني, بعد ساعة ونص) or every day (كل يوم). Never run the action now. Give delay_seconds for delays, or time (24 h HH:mm, phone's local time) for clock times; when unsure copy the user's time words into when_text. The result has the sentence to say.",
            linkedMapOf("action" to ("string" to "call, open_app, run_rule, read_messages, play (rule, real-sound track or app), remind (say a reminder) or prompt (ask Lightning)"),
                "target" to ("string" to "contact, app, rule, track or reminder text, as the user said it"),
                "delay_seconds" to ("integer" to "seconds from now, for 'after ...'"),
                "time" to ("string" to "HH:mm 24 h local time, for clock times"),
                "repeat" to ("string" to "none or daily"),
                "when_text" to ("string" to "the user's own time words, if delay/time are unclear")),
            required = listOf("action"),
            enums = mapOf("action" to ACTS, "repeat" to listOf("none", "daily"))),
        fn(LIST, "List the user's scheduled tasks and timers (وش المهام اللي عندي).", emptyMap(), emptyList()),
        fn(CANCEL, "Cancel scheduled tasks: by clock hour (الغ مهمة الساعة 5), the latest timer (الغ المؤقت), all, or by words of the task.",
            linkedMapOf("hour" to ("integer" to "0-23 hour of the task, if he named one"),
                "timer" to ("boolean" to "true = the latest relative timer"),
                "all" to ("boolean" to "true = every task"),
                "query" to ("string" to "words of the task, e.g. the contact or app")),
            required = emptyList())
    )

    /**
     * Turns text that SchedParse understands into a tool call without
     * asking the model. Null when the text isn't understood.
     */
    fun localCall(text: String, now: ZonedDateTime = ZonedDateTime.now()): LtCall? {
        // A null parse and a schedule without a resolved time both yield null, so the caller can
        // fall back to asking the model.
        val p = SchedParse.parse(text, now) ?: return null
        return when (p.kind) {
            Kind.LIST -> LtCall(LIST, JsonObject())
            Kind.CANCEL -> LtCall(CANCEL, JsonObject().apply {
                // A negative cancelHour means no hour was given, so the key is left out.
                if (p.cancelHour >= 0) addProperty("hour", p.cancelHour)
                if (p.cancelTimer) addProperty("timer", true)
                if (p.cancelAll) addProperty("all", true)
            })
            Kind.SCHEDULE -> {
                val w = p.whenAt ?: return null
                LtCall(SCHEDULE, JsonObject().apply {
                    // Converts the Act back to its string through a parallel list, e.g. Act.PLAY
                    // sits at index 4, giving "play".
                    addProperty("action", ACTS[listOf(Act.CALL, Act.OPEN_APP, Act.RUN_RULE,
                            Act.READ_MSGS, Act.PLAY, Act.REMIND, Act.PROMPT).indexOf(p.act)])
                    addProperty("target", p.target)
                    // Integer division truncates: a 90,500 ms delay is sent as 90 seconds.
                    if (w.relative) addProperty("delay_seconds", (w.delayMs / 1000).toInt())
                    else {
                        // Zero-pads both parts, e.g. hour 5 and minute 7 become "05:07", which the
                        // regex in build() accepts.
                        addProperty("time", "%02d:%02d".format(w.hour, w.minute))
                        // the exact epoch rides along so build() never re-derives the date
                        addProperty("at_ms", w.atMillis)
                    }
                    addProperty("repeat", if (w.daily) "daily" else "none")
                })
            }
        }
    }

    /**
     * Builds a scheduled task from the call's arguments; when the task is
     * null the second value is the error text. Callers (exec) add the
     * speakable confirmation.
     */
    fun build(call: LtCall, id: Int, now: ZonedDateTime): Pair<SchedTask?, String?> {
        // Every failure returns a null task with a short reason, which exec() puts into the
        // fmd_sched_bad message.
        val act = actOf(call.str("action")) ?: return null to "unknown action"
        val target = call.str("target")
        // Only read_messages may run without a target.
        if (target.isBlank() && act != Act.READ_MSGS) return null to "target missing"
        val daily = call.str("repeat").lowercase() == "daily"
        val nowMs = now.toInstant().toEpochMilli()
        // The value is parsed as a double, so fractional seconds such as "1.5" become 1500 ms. A
        // zero or negative delay is not used and the later branches are tried instead.
        val delaySec = call.str("delay_seconds").toDoubleOrNull()
        val timeStr = call.str("time")
        val whenText = call.str("when_text")
        // Branch order sets precedence: a positive delay wins over time, and time wins over
        // when_text.
        return when {
            delaySec != null && delaySec > 0 -> {
                // The cap is 366 × 86,400 = 31,622,400 seconds.
                if (delaySec > 366 * 86_400) return null to "too far"
                val ms = (delaySec * 1000).toLong()
                SchedTask(id, act, target, nowMs + ms, false, delayMs = ms) to null
            }
            // One or two hour digits and exactly two minute digits are required, so "7:05" passes
            // and "7:5" does not. The range check follows below.
            timeStr.matches(Regex("^\\d{1,2}:\\d{2}$")) -> {
                val (h, m) = timeStr.split(':').map { it.toInt() }
                if (h > 23 || m > 59) return null to "bad time"
                // prefer the injected epoch (exact same-minute instant);
                // fall back to deriving it from `now` (direct build() callers)
                val atMillis = call.str("at_ms").toLongOrNull() ?: run {
                    var at = now.withHour(h).withMinute(m).withSecond(0).withNano(0)
                    // A time not strictly after now rolls to tomorrow. At 17:30, "17:00" becomes
                    // 17:00 the next day, and "17:30" also rolls over.
                    if (!at.isAfter(now)) at = at.plusDays(1)
                    at.toInstant().toEpochMilli()
                }
                // The delay is 0 here, and the hour and minute are stored alongside the absolute
                // time.
                SchedTask(id, act, target, atMillis, daily, 0L, h, m) to null
            }
            whenText.isNotBlank() -> {
                // reuse the offline parser for the user's words (catches
                // what the model didn't extract); wrap so the tail parses
                val w = SchedParse.parse(whenText + " x", now)?.whenAt
                    ?: SchedParse.parse("بعد " + whenText + " x", now)?.whenAt
                    ?: return null to "time not understood"
                // The task repeats daily if either the repeat argument or the parsed words ask for
                // it.
                SchedTask(id, act, target, w.atMillis, daily || w.daily, w.delayMs,
                        w.hour, w.minute) to null
            }
            else -> null to "time missing"
        }
    }

    fun exec(c: Context, call: LtCall): JsonObject {
        // A formatter that SchedSay uses to fill localized strings with arguments.
        val r = { id: Int, a: Array<out Any> -> c.getString(id, *a) }
        val now = ZonedDateTime.now()
        return when (call.name) {
            SCHEDULE -> {
                val id = SchedStore.nextId(c)
                val (task, err) = build(call, id, now)
                if (task == null) Lt.fail(c.getString(R.string.fmd_sched_bad, err ?: ""))
                else {
                    Scheduler.add(c, task)
                    // note when exact alarms aren't available (relative timers excepted)
                    val warn = if (Scheduler.canExact(c) || task.relative) ""
                               else " " + c.getString(R.string.fmd_sched_inexact)
                    Lt.ok(SchedSay.confirm(task, r) + warn)
                }
            }
            LIST -> {
                val all = SchedStore.all(c)
                if (all.isEmpty()) Lt.ok(c.getString(R.string.fmd_sched_none))
                else Lt.ok(c.getString(R.string.fmd_sched_list, all.size,
                        all.joinToString(c.getString(R.string.lt_sep)) { SchedSay.describe(it, r, System.currentTimeMillis()) }))
            }
            CANCEL -> {
                val all = SchedStore.all(c)
                val query = call.str("query")
                val hour = call.str("hour").toIntOrNull()
                // Passes -1 when no hour was given, matching the convention localCall uses.
                var hit = SchedStore.matchCancel(all, hour ?: -1,
                        call.str("timer") == "true", call.str("all") == "true",
                        System.currentTimeMillis())
                // A word search runs only when neither an hour nor "all" was requested. If it
                // finds nothing, the result of matchCancel is kept.
                if (query.isNotBlank() && call.str("hour").isBlank()
                        && call.str("all") != "true")
                    all.filter { t ->
                        val q = SchedParse.norm(query)
                        val tg = SchedParse.norm(t.target)
                        tg.contains(q) || q.contains(tg.ifBlank { "\u0000" })
                    }.ifEmpty { hit }.also { hit = it }
                if (hit.isEmpty()) Lt.ok(c.getString(R.string.fmd_sched_cancel_none))
                else {
                    // Each matched task is cancelled before the confirmation lists them.
                    hit.forEach { Scheduler.cancel(c, it) }
                    Lt.ok(c.getString(R.string.fmd_sched_cancelled,
                            hit.joinToString(c.getString(R.string.lt_sep)) {
                                SchedSay.describe(it, r, System.currentTimeMillis())
                            }))
                }
            }
            else -> Lt.fail("unknown tool")
        }
    }
}
