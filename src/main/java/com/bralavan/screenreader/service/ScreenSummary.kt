/*
 * Produces a spoken description of the current screen on request. run checks the flag and gathers
 * up to 24 strings through collect. collect starts walk at each window root, and a local summary
 * is built from those strings. That summary is spoken directly unless a key is set. With a key,
 * gemini posts the scraped text and the draft to the model on a background thread. The reply is
 * spoken on the main handler, or the local summary is spoken if the reply is empty or the call
 * fails. Each run starts fresh and keeps no state between calls.
 */
package com.bralavan.screenreader.service

import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * "Describe this screen".
 *
 * Walks the visible windows, collects content strings (text + content
 * descriptions) and builds a local summary. When flag `ai_screen_summary` is
 * on and a [Lightning] key is set, the scraped screen text is sent to Gemini
 * together with the local summary as a draft, asking only for a short spoken
 * summary. On error or an empty answer the local summary is spoken instead.
 * With the flag off only a notice is spoken.
 */
object ScreenSummary {

    /**
     * Flag name read through Core.flag in run. When the flag is off, run speaks only the disabled
     * notice and touches neither the screen nor the network.
     */
    const val FLAG = "ai_screen_summary"

    /** Button entry point: speaks a local or model-made summary of the screen. */
    fun run(service: ReaderService) {
        val ai = Core.flag(FLAG)
        if (!ai) {
            // Feature disabled: say so.
            Core.speak(service.getString(R.string.ai_sum_off), false, false)
            return
        }
        // At most 24 strings are gathered, and the summary sent to the model is built from these
        // same 24.
        val texts = collect(service, 24)
        val local = ResourceIdNames.localSummary(texts)
        // A blank local summary means nothing readable survived filtering, so the model is never
        // called for an empty screen.
        if (local.isBlank()) {
            Core.speak(service.getString(R.string.ai_sum_empty), false, false)
            return
        }
        // Without a key, speak the local summary.
        if (Lightning.key(service).isBlank()) {
            Core.speak(service.getString(R.string.ai_sum_local, local), false, false)
            return
        }
        // Spoken before the thread starts, so the user hears that work is under way during a wait
        // that can last up to the 8 s connect timeout plus the 15 s read timeout.
        Core.speak(service.getString(R.string.ai_sum_working), false, false)
        // The network call blocks, so it runs off the main thread. Speech is posted back to the
        // main handler.
        Thread {
            // Send the collected screen text to the model.
            val summary = try { gemini(service, local, texts.joinToString("\n").take(2500)) } catch (_: Exception) { null }
            service.main.post {
                // Both a null from the catch and a blank reply fall back to the local summary, so
                // a failed or empty model answer still ends in speech after the working notice.
                if (!summary.isNullOrBlank()) Core.speak(summary, false, false)
                else Core.speak(service.getString(R.string.ai_sum_local, local), false, false)
            }
        }.start()
    }

    /** Walk the live UI and return content strings, up to [max] of them. */
    fun collect(service: ReaderService, max: Int): List<String> {
        // Presized to max because walk adds at most one string per call and returns once out
        // reaches max, so the list never grows past it.
        val out = ArrayList<String>(max)
        // Read every visible window, not just the active app, topmost first.
        // Falls back to the active root when no window root is available.
        val roots = try {
            // Listing windows can throw or return roots that are no longer valid. Any Throwable
            // yields an empty list and falls through to the active root.
            service.windows
                .sortedByDescending { it.layer }
                .mapNotNull { Walker.root(it) }
        } catch (_: Throwable) { emptyList() }
        // The active root is used only when no window root was resolved, so the same tree is never
        // walked twice.
        val sources = if (roots.isEmpty()) listOfNotNull(service.activeRoot()) else roots
        for (root in sources) {
            // Every walk starts at depth 0 but shares out, so max counts strings across all
            // windows together. The topmost windows fill it first because of the layer sort.
            walk(root, out, max, 0)
            if (out.size >= max) break
        }
        return out
    }

    /**
     * Depth-first and pre-order: a node's own string is added before its children's strings, so
     * the output follows the order of the tree.
     */
    private fun walk(n: AccessibilityNodeInfo, out: MutableList<String>, max: Int, depth: Int) {
        // The depth cap of 36 bounds recursion on deep or cyclic-looking trees. Both checks also
        // stop the walk once max strings are collected.
        if (depth > 36 || out.size >= max) return
        // Password fields are skipped entirely, so their text never reaches the summary or the
        // network. Children are still walked regardless of the parent's visibility.
        if (n.isVisibleToUser && !n.isPassword) {
            // The content description wins over the text when both are present.
            val own = (n.contentDescription?.toString() ?: n.text?.toString() ?: "").trim()
            if (own.isNotEmpty()) {
                out.add(own)
            } else if (n.isClickable || n.isCheckable) {
                // Unlabelled control: derive a name from its resource id.
                ResourceIdNames.friendly(n.viewIdResourceName ?: "")?.let(out::add)
            }
        }
        for (i in 0 until n.childCount) {
            // A child that Walker.child cannot fetch comes back null and is skipped, and its
            // siblings are still visited.
            val c = Walker.child(n, i)
            if (c != null) walk(c, out, max, depth + 1)
        }
    }

    /**
     * Builds a generateContent request with the draft in the system instruction and the screen
     * text as the user turn, then posts it synchronously. It returns the cleaned text of the first
     * candidate. A non-2xx status, an I/O failure or unparseable JSON propagates as an exception
     * to run's catch.
     */
    private fun gemini(service: ReaderService, localDraft: String, screen: String): String {
        // The spoken summary is in the user's language (Gulf Arabic when the UI
        // is Arabic). Resources yield the system locale; fall back to English.
        val lang = try { service.resources.configuration.locales[0].language } catch (_: Throwable) { "en" }
        // Only the primary locale's language code is checked. Every language other than "ar" gets
        // English.
        val out = if (lang == "ar") "Gulf Arabic" else "English"
        val sys = "You summarise a phone screen for a blind user. Reply in $out, " +
            "one short spoken sentence (max 25 words), plain text, no markdown, no emoji. " +
            "Local draft: $localDraft"
        val body = JSONObject()
            .put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", sys))))
            .put("contents", JSONArray().put(
                JSONObject().put("role", "user")
                    .put("parts", JSONArray().put(JSONObject().put("text", "Screen text:\n$screen")))))
        // Lightning.model supplies the model name inside the request path. The key is sent in the
        // x-goog-api-key header rather than in the URL.
        val conn = (URL("https://generativelanguage.googleapis.com/v1beta/models/" + Lightning.model(service) + ":generateContent").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("x-goog-api-key", Lightning.key(service))
        }
        // toByteArray encodes as UTF-8, so Arabic text in the draft is sent intact. Reading
        // responseCode afterwards waits for the server, bounded by the read timeout.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // The status code becomes the exception message. The caller discards it and speaks the
        // local summary.
        if (code !in 200..299) throw Exception(code.toString())
        val txt = conn.inputStream.bufferedReader().readText()
        // The opt calls return null instead of throwing, so a reply without candidates, content or
        // parts yields an empty string rather than an exception. run then speaks the local summary
        // instead. Example of the later cleanup: "**Home** screen" becomes "Home screen".
        val parts = JSONObject(txt).optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts")
        // The reply text may be split over several parts, so all parts of the first candidate are
        // concatenated. A missing field yields an empty string.
        val text = buildString { parts?.let { for (i in 0 until it.length()) append(it.optJSONObject(i)?.optString("text") ?: "") } }
        // Markdown symbols are stripped, and the result is capped at 280 characters so speech
        // stays short.
        return text.replace(Regex("[*#`_]+"), "").trim().take(280)
    }
}
