package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.regex.Pattern

/** Helpers that shrink a chat messages array to a character budget and recognise context-length errors. */
object LtFit {

    const val MIN_CHARS = 3000
    const val GROQ_CHARS = 14000

    private fun text(obj: JsonObject): String? =
        obj.get("content")?.takeIf { it.isJsonPrimitive }?.asString

    // If the string content of [obj] exceeds [limit] chars, return a copy with the content cut to the limit;
    // otherwise the object as-is.
    private fun cut(obj: JsonObject, limit: Int): JsonObject {
        val s = text(obj) ?: return obj
        if (s.length <= limit) return obj
        // Copies before editing so the caller's array is not changed.
        val c = obj.deepCopy()
        c.addProperty("content", s.take(limit))
        return c
    }

    /** Total content chars of a messages array (non-string contents count by their JSON length). */
    fun chars(a: JsonArray): Int {
        var n = 0
        for (m in a) {
            val obj = m as? JsonObject ?: continue
            val c = obj.get("content") ?: continue
            n += if (c.isJsonPrimitive) c.asString.length else c.toString().length
        }
        return n
    }

    /**
     * Returns [all] unchanged if it fits in [limit] chars. Otherwise keeps the system messages, each cut to
     * max(800, 60% of [limit] split between them), then the most recent other messages that still fit,
     * each capped at 1500 chars except the last one, which gets the remaining budget (at least 600).
     * The first older message that does not fit drops it and all older ones. Leading messages are then
     * dropped until the kept run starts with a 'user' message.
     */
    fun fit(all: JsonArray, limit: Int): JsonArray {
        // When it already fits, the same array instance is returned, not a copy.
        if (chars(all) <= limit) return all
        val objs = all.filterIsInstance<JsonObject>()

        val systemMsgs = objs.filter { it.get("role")?.asString == "system" }
        val convoMsgs = objs.filter { it.get("role")?.asString != "system" }

        // 1) system: ~60% of the budget, split between the system messages (at least 800 each).
        val sysBudget = (limit * 0.6).toInt()
        // With a small limit the 800 floor wins, e.g. limit 1000 with 2 system messages gives 800
        // each, more than 60%. The system part alone can then use up or overrun the budget.
        val perSys = maxOf(800, sysBudget / maxOf(1, systemMsgs.size))
        val outSys = systemMsgs.map { cut(it, perSys) }
        val sysUsed = outSys.sumOf { text(it)?.length ?: 0 }
        // This can already be negative here, so only the newest message survives.
        var remain = limit - sysUsed

        // 2) conversation: most-recent-first while each fits; cap any single turn at 1500 (LAST gets the remainder, min 600).
        val out = ArrayList<JsonObject>()
        for (i in convoMsgs.indices.reversed()) {
            val isLast = (i == convoMsgs.size - 1)
            val m = convoMsgs[i]
            // The newest message gets at least 600 chars, e.g. remain 200 still keeps 600, so the
            // result can exceed limit.
            val clipped = cut(m, if (isLast) maxOf(600, remain) else 1500)
            // Non-string content, such as a parts array, is measured by its whole JSON length,
            // matching chars().
            val len = text(clipped)?.length ?: clipped.toString().length
            // The newest message is always kept, even past the budget, so remain can go negative.
            // An older turn that does not fit stops the loop instead of being skipped.
            if (len > remain && !isLast) break        // drop this turn and all older ones
            out.add(0, clipped)
            remain -= len
        }
        // Drop leading messages until the kept run starts with a 'user' message.
        while (out.size > 1 && out.first().let { it.get("role")?.asString } != "user") out.removeAt(0)

        val fixed = JsonArray()
        (outSys + out).forEach { fixed.add(it) }
        return fixed
    }

    /** True when the error message says the request input was too long for the model/server. */
    fun tooLong(em: String): Boolean =
        Pattern.compile("(?i)reduce the length|too large|too long|context length|maximum context").matcher(em).find()
}
