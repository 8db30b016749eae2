/*
 * Keeps the state behind call screening: reasons tied to string resources, a one-shot pending link
 * between an outbound number and its text, a JSON log of calls under app files, on/off settings in
 * private preferences, and the text of prompts and text-backs. Log writes go through add and
 * delete, which both rebuild the whole file from entries() and are synchronized on this object. A
 * recording's path lives in each Entry, and delete removes that file along with its log row.
 */
package com.privarix.app.roles.call

import android.content.Context
import android.content.SharedPreferences

import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.R

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONArray
import org.json.JSONObject

object CallMgmt {

    // ── The verdict model ───────────────────────────────────────────────
    // Why a call was screened; each carries a label and a spoken phrase.
    enum class Reason(val id: String, val label: Int, val phrase: Int) {
        BUSY   ("busy",   R.string.c1010_r_busy,   R.string.c1010_p_busy),
        UNKNOWN("unknown",R.string.c1010_r_unknown,R.string.c1010_p_unknown),
        SPAM   ("spam",   R.string.c1010_r_spam,   R.string.c1010_p_spam),
        SLEEP  ("sleep",  R.string.c1010_r_sleep,  R.string.c1010_p_sleep),
        CUSTOM ("custom", R.string.c1010_r_custom, R.string.c1010_p_custom);

        companion object {
            /**
             * A null or unrecognized id falls back to BUSY instead of failing, so an old or empty
             * stored value still yields a usable reason.
             */
            fun of(id: String?) = entries.firstOrNull { it.id == id } ?: BUSY
        }
    }

    // Upper bound for one call, in milliseconds.
    const val MAX_CALL_MS = 10 * 60_000L

    private const val P = "fmd_callmgmt1010"

    // Pending outbound association: (number, text, registered-at ms).
    @Volatile var pendingOut: Triple<String, String, Long>? = null

    // Returns the pending text if `number` matches the pending number on its
    // last 8 digits, and clears it. A pending entry expires after two minutes.
    fun takePendingFor(number: String, nowMs: Long = System.currentTimeMillis()): String? {
        // Reading the entry clears it only on expiry or on a match. A number that doesn't match
        // leaves it in place for a later call.
        val p = pendingOut ?: return null
        // The age limit is inclusive. If the entry was registered at 1,000,000 and now is
        // 1,120,000, it is still valid. At 1,120,001 it is cleared.
        if (nowMs - p.third > 120_000) { pendingOut = null; return null }
        // Only the last 8 digits are compared, so formatting and country prefixes don't matter.
        // "+1 (555) 123-4567" and "5551234567" both reduce to "51234567".
        val d = number.filter(Char::isDigit).takeLast(8)
        val q = p.first.filter(Char::isDigit).takeLast(8)
        // A number with no digits never matches, even if the pending number also has none.
        if (d.isEmpty() || d != q) return null
        pendingOut = null
        return p.second
    }

    data class Entry(
        val id: String,
        val at: Long,
        val number: String,
        val name: String,
        val dir: String,
        val why: String,
        val mode: String,
        val audio: String,    // path of the recording
        val durMs: Long,
        val transcript: String,
        val summary: String,
        val note: String = ""
    ) {
        /**
         * These keys must stay in step with Entry.of. That reader uses optString and optLong, so a
         * missing key comes back as "" or 0 rather than throwing.
         */
        fun json(): JSONObject = JSONObject()
            .put("id", id).put("at", at).put("number", number).put("name", name)
            .put("dir", dir).put("why", why).put("mode", mode).put("audio", audio)
            .put("durMs", durMs).put("transcript", transcript).put("summary", summary)
            .put("note", note)
        companion object {
            fun of(o: JSONObject) = Entry(
                o.optString("id"), o.optLong("at"), o.optString("number"),
                o.optString("name"), o.optString("dir"), o.optString("why"),
                o.optString("mode"), o.optString("audio"), o.optLong("durMs"),
                o.optString("transcript"), o.optString("summary"), o.optString("note")
            )
        }
    }

    // ── Storage ─────────────────────────────────────────────────────────
    private fun sp(c: Context): SharedPreferences =
        c.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun dir(c: Context): File = File(c.filesDir, "calls1010").apply { mkdirs() }

    private fun logFile(c: Context) = File(dir(c), "log.json")

    @Synchronized
    fun add(c: Context, e: Entry) {
        val arr = JSONArray()
        (listOf(e) + entries(c).filterNot { it.id == e.id }).take(200).forEach { arr.put(it.json()) }
        logFile(c).writeText(arr.toString())
    }

    @Synchronized
    fun entries(c: Context): List<Entry> = try {
        // A missing file reads as an empty log. A parse error also gives an empty list, and the
        // next add or delete then writes the file from that empty list.
        val arr = JSONArray(if (logFile(c).isFile) logFile(c).readText() else "[]")
        // Results are sorted newest first by the at field, whatever order the file holds.
        List(arr.length()) { Entry.of(arr.getJSONObject(it)) }.sortedByDescending { it.at }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Stored ids are never null, so a null id always returns null.
     */
    fun get(c: Context, id: String?): Entry? = entries(c).firstOrNull { it.id == id }

    @Synchronized
    fun delete(c: Context, id: String) {
        // An unknown id returns early and leaves both the log and the files untouched.
        val entry = get(c, id) ?: return
        try {
            // A failure to delete the recording is swallowed, so the log row is still removed.
            File(entry.audio).delete()
        } catch (e: Exception) {
        }
        val arr = JSONArray()
        entries(c).filterNot { it.id == id }.forEach { arr.put(it.json()) }
        logFile(c).writeText(arr.toString())
    }

    // ── Settings ────────────────────────────────────────────────────────
    fun on(c: Context) = sp(c).getBoolean("master", false)
    /**
     * Every flag is read with a default of false, so screening and its options start off until
     * they are switched on.
     */
    fun setOn(c: Context, v: Boolean) = ServiceUtils.putBooleanPref(sp(c), "master", v)

    fun aiAnswerOn(c: Context) = sp(c).getBoolean("ai_answer", false)
    fun setAiAnswer(c: Context, v: Boolean) = ServiceUtils.putBooleanPref(sp(c), "ai_answer", v)

    fun aiOutOn(c: Context) = sp(c).getBoolean("ai_out", false)
    fun setAiOut(c: Context, v: Boolean) = ServiceUtils.putBooleanPref(sp(c), "ai_out", v)

    // Text-back after a screened call is off by default.
    fun smsOn(c: Context) = sp(c).getBoolean("sms", false)
    fun setSms(c: Context, v: Boolean) = ServiceUtils.putBooleanPref(sp(c), "sms", v)

    /**
     * A missing name or one that is only whitespace falls back to the resource default. setName
     * stores the name trimmed.
     */
    fun name(c: Context): String =
        sp(c).getString("name", null)?.trim()?.takeIf { it.isNotBlank() } ?: defaultName(c)
    fun setName(c: Context, v: String) = sp(c).edit().putString("name", v.trim()).apply()
    fun defaultName(c: Context): String = c.getString(R.string.c1010_default_name)

    // ── Prompts & reasons ───────────────────────────────────────────────
    fun reasonPhrase(c: Context, r: Reason, customText: String?): String =
        if (r == Reason.CUSTOM && !customText.isNullOrBlank()) customText.trim()
        else c.getString(r.phrase)

    /**
     * For CUSTOM with " at the gym " the result is the label followed by ": at the gym". Other
     * reasons give the bare label.
     */
    fun reasonLabel(c: Context, r: Reason, customText: String?): String =
        c.getString(r.label) + if (r == Reason.CUSTOM && !customText.isNullOrBlank())
            ": ${customText.trim()}" else ""

    fun recordNotice(c: Context, name: String): String = c.getString(R.string.c1010_notice, name)

    /**
     * The last format argument holds the extra spam text, or "" for every other reason.
     */
    fun incomingPrompt(c: Context, name: String, r: Reason, customText: String?, caller: String): String =
        c.getString(R.string.c1010_prompt_in, name, caller,
            reasonPhrase(c, r, customText), recordNotice(c, name),
            if (r == Reason.SPAM) c.getString(R.string.c1010_prompt_spam, name) else "")

    fun outboundPrompt(c: Context, name: String, goal: String, number: String): String =
        c.getString(R.string.c1010_prompt_out, name, number, goal, recordNotice(c, name))

    /**
     * Spam calls get no text-back, and null tells the caller to skip sending.
     */
    fun smsText(c: Context, name: String, r: Reason, customText: String?): String? {
        if (r == Reason.SPAM) return null
        return c.getString(R.string.c1010_sms_text, name, reasonPhrase(c, r, customText))
    }

    // ── WAV ─────────────────────────────────────────────────────────────
    /** A 44-byte PCM-16 mono WAV header for `dataLen` bytes of samples. */
    fun wavHeader(dataLen: Long, rate: Int): ByteArray {
        // All fields are little-endian. The format is PCM (1) with 1 channel, 2 bytes per frame
        // and 16 bits per sample. The byte rate is rate*2, so 16000 Hz gives 32000.
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + dataLen, the file length minus the first 8 bytes. Both length
        // fields are narrowed to Int.
        h.put("RIFF".toByteArray()); h.putInt((36 + dataLen).toInt()); h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
        h.putInt(rate); h.putInt(rate * 2); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(dataLen.toInt())
        return h.array()
    }
}
