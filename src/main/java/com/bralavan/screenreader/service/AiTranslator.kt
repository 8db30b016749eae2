/*
 * Reads the text of the accessibility-focused node, translates it with one Gemini generateContent
 * request and speaks the reply. run does its checks on the caller's thread: the flag, the key, the
 * busy state and password fields. It builds the input with textOf, picks the direction with
 * isMostlyArabic, then posts gemini to a private handler thread. The busy flag and the seq counter
 * tie each reply to its press, so only the newest press clears busy and speaks.
 */
package com.bralavan.screenreader.service

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** AI translate: translates the focused element's text with Gemini and
 *  speaks the result. */
object AiTranslator {
    const val FLAG = "ai_translate"
    const val MAX_CHARS = 1500 // cap on input characters
    /**
     * Set in run before posting. It is cleared by the current press's worker or by
     * cancelIfCurrent. While it is true, run only announces that it is working.
     */
    @Volatile private var busy = false
    /**
     * Incremented once per accepted press. A worker whose captured value no longer matches drops
     * its result.
     */
    @Volatile private var seq = 0

    /**
     * Started on first use. Its single looper runs posted requests one at a time, in the order
     * they were posted.
     */
    private val thread by lazy { HandlerThread("fsr-ai-translate").apply { start() } }
    private val h by lazy { Handler(thread.looper) }

    /** one generateContent call, returns plain text. throws on any failure. */
    private fun gemini(service: ReaderService, key: String, promptText: String): String {
        // The request holds one user turn with a single text part.
        val body = JSONObject().put(
            "contents",
            JSONArray().put(
                JSONObject().put("role", "user")
                    .put("parts", JSONArray().put(JSONObject().put("text", promptText)))
            )
        )
        val endpoint = "https://generativelanguage.googleapis.com/v1beta/models/" +
            Lightning.model(service) + ":generateContent"
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 20000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("x-goog-api-key", key) // header, never query param
        }
        try {
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A non-2xx status throws, so run speaks its failure string instead of an error body.
            if (code !in 200..299) throw Exception("http $code")
            val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
            val sb = StringBuilder()
            // Only the first candidate's parts are joined. Missing fields give an empty string,
            // which run treats as a failure.
            json.optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts")?.let { parts ->
                    for (i in 0 until parts.length()) sb.append(parts.optJSONObject(i)?.optString("text") ?: "")
                }
            return clean(sb.toString())
        } finally { conn.disconnect() }
    }

    /**
     * Any exception from the node is turned into null, so textOf simply falls back.
     */
    private fun hintText(info: AccessibilityNodeInfo): String? =
        runCatching { info.hintText?.toString() }.getOrNull()

    /** the model's shape of the answer: no markdown, no quote marks, one line,
     *  capped. */
    fun clean(s: String) = s
        .replace(Regex("[*#`_]+"), "")
        .replace(Regex("\\s+"), " ").trim().trim('"', '«', '»', '“', '”').trim().take(1200)

    /**
     * Only letters are counted, and ties count as Arabic. For example, "Hi مرحبا" has 7 letters, 5
     * of them Arabic, and 10 >= 7 gives true.
     */
    fun isMostlyArabic(s: String): Boolean {
        var ar = 0; var letters = 0
        for (c in s) { if (c.isLetter()) { letters++; if (c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F
            || c.code in 0x08A0..0x08FF || c.code in 0xFB50..0xFDFF || c.code in 0xFE70..0xFEFF) ar++ } }
        return letters > 0 && ar * 2 >= letters
    }

    /**
     * When toArabic is false the target is English and gulf is ignored.
     */
    fun prompt(toArabic: Boolean, gulf: Boolean, text: String): String {
        val lang = if (toArabic) if (gulf) "Arabic (simple Gulf Arabic, natural to read aloud)" else "Arabic" else "English"
        return "Translate the following phone screen text for a blind user into $lang. " +
            "Reply with the translation only, plain text, no quotes, no markdown, no notes.\n\n$text"
    }

    fun run(rs: ReaderService) {
        if (!Core.flag(FLAG)) { Core.speak(rs.getString(R.string.ai_tr_off), false, false); return }
        val key = Lightning.key(rs)
        if (key.isBlank()) { Core.speak(rs.getString(R.string.ai_tr_nokey), false, false); return }
        if (busy) { Core.speak(rs.getString(R.string.ai_tr_working), false, false); return }
        val info = runCatching { rs.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) }.getOrNull()
        // Password fields are refused before any of their text is read or sent.
        if (info != null && info.isPassword) { Core.speak(rs.getString(R.string.ai_desc_password), false, false); return }
        val text = info?.let {
            textOf(it.text?.toString(), it.contentDescription?.toString(), hintText(it))
        }.orEmpty()
        if (text.isBlank()) { Core.speak(rs.getString(R.string.ai_tr_empty), false, false); return }
        // Arabic input is translated to English; everything else is translated to Arabic.
        val toArabic = !isMostlyArabic(text)
        // Gulf Arabic when the device itself runs in Arabic
        val gulf = try { rs.resources.configuration.locales.get(0).language == "ar" } catch (e: Throwable) { true }
        busy = true; seq++; val mine = seq
        Core.speak(rs.getString(R.string.ai_tr_working), false, false) // immediate feedback; the call can take a moment
        val goSpan = SystemClock.uptimeMillis()
        h.post {
            val out = try {
                gemini(rs, key, prompt(toArabic, gulf, text))
            } catch (e: Exception) { StallLog.note("ai translate: " + e.message); null }
            StallLog.note("ai translate: " + text.length + " chars, gemini " + (SystemClock.uptimeMillis() - goSpan) + " ms, ok=" + !out.isNullOrBlank())
            // busy is left as it is here, because a newer press now owns it.
            if (mine != seq) return@post // a newer press took over; stay silent
            busy = false
            val say = if (out.isNullOrBlank()) rs.getString(R.string.ai_tr_fail) else out
            // Speech is handed back to the main thread.
            rs.main.post(StringArgRunnable(say, 1))
        }
        // hard stop if nothing comes back at all, so busy can never wedge
        h.postDelayed(IntArgRunnable(mine, 1), 25000)
    }

    /** The hard stop of press [mine]: clears busy unless a newer press took over. */
    @JvmStatic fun cancelIfCurrent(mine: Int) { if (seq == mine) busy = false }

    /** Says [text] (posted to the main thread when a press ends). */
    @JvmStatic fun speak(text: String) = Core.speak(text, false, false)

    /**
     * Text wins when it is present. A description that differs from the text is put in front of
     * it, and when one string contains the other the longer one is kept. For example, "Send" with
     * "Send button" gives "Send button", and "OK" with "Confirm" gives "Confirm. OK". With no
     * text, the description is used, then the hint.
     */
    fun textOf(text: String?, description: String?, hint: String?): String {
        var t = text?.trim().orEmpty()
        val d = description?.trim().orEmpty()
        t = if (t.isEmpty()) d.ifEmpty { hint?.trim().orEmpty() }
        else if (d.isNotEmpty() && !t.contains(d, true) && !d.contains(t, true)) "$d. $t"
        else if (d.length > t.length) d else t
        // Whitespace is collapsed, then the result is cut to 1500 characters.
        return t.replace(Regex("\\s+"), " ").take(MAX_CHARS)
    }
}
