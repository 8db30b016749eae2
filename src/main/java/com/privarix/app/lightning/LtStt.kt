package com.privarix.app.lightning

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Speech recognition helpers that bias transcription towards the names on this phone:
 * installed app labels plus a fixed list of brand and app terms.
 */
object LtStt {

    /** Prompt line about mixed Gulf Arabic / English speech and spelled model names. */
    const val MIXED = "- The user often mixes Gulf Arabic and English in one sentence (\"\u0627\u0641\u062a\u062d WhatsApp\"), and spells model names as letters plus digits (\"V 5\" = V5, \"Magic V5\"). Treat transliterated English words (\u0648\u0627\u062a\u0633\u0627\u0628\u060c \u064a\u0648\u062a\u064a\u0648\u0628\u060c \u0633\u064a\u062a\u0646\u0642\u0632) as the English names; when a heard name is close to an installed app (list_apps), use that app."

    /**
     * Fixed brand, app and model names added to the installed apps' labels.
     */
    val TERMS = listOf(
        "WhatsApp", "YouTube", "Instagram", "TikTok", "Snapchat", "Telegram", "Gmail", "Google",
        "Chrome", "Maps", "Settings", "Wi-Fi", "Bluetooth", "TalkBack",
        "Lightning", "Live", "Gemini", "ChatGPT", "Honor", "Magic V5", "Samsung", "Galaxy",
        "iPhone", "Pixel", "Shizuku",
    )

    /** Build time and merged vocabulary of the last hint build. */
    @Volatile private var cache: Pair<Long, List<String>>? = null

    /** App-name vocabulary, cached for 60s; rebuilt from the app index when stale. */
    fun hints(c: Context, stable: Int = 100): List<String> {
        // A fresh cache is served for up to 60 seconds. The full merged list stays cached, and
        // only the returned copy is cut to [stable], so callers asking for different sizes share
        // one build.
        cache?.let { if (System.currentTimeMillis() - it.first < 60_000) return it.second.take(stable) }
        // If the app index fails, only the fixed TERMS are merged, so recognition still gets
        // hints. That reduced list is then cached for the full 60 seconds.
        val apps = try {
            LtApps.index(c).flatMap { it.labels }
        } catch (e: Exception) { emptyList<String>() }
        val merged = merge(apps, TERMS)
        // This write is not guarded by a lock, so two concurrent rebuilds may both store a result.
        // The last one stored wins, and both are built from the same inputs.
        cache = Pair(System.currentTimeMillis(), merged)
        return merged.take(stable)
    }

    /**
     * Returns the vocabulary right away without blocking: the cached list if there is one, otherwise
     * TERMS. A stale or missing cache is refreshed on a background thread.
     */
    fun hintsNow(c: Context, stable: Int = 100): List<String> {
        // The cache is read before prefetch, so this call returns what existed at entry even if
        // the rebuild finishes quickly.
        val warm = cache
        // Kick the refresh before reading: the cached words are served meanwhile, and the
        // cold first call still gets TERMS instead of nothing.
        prefetch(c)
        return pickNow(warm?.second, stable)
    }

    /**
     * Trimmed app names of 2..30 chars containing a Latin letter first, then the terms, then the
     * remaining app names; duplicates (ignoring case) are dropped.
     */
    fun merge(apps: List<String>, terms: List<String>): List<String> =
        (apps.map { it.trim() }.filter { it.length in 2..30 }
            .filter { it.any { c -> c in 'A'..'Z' || c in 'a'..'z' } } +
            terms + apps.map { it.trim() }.filter { it.length in 2..30 })
            .distinctBy { it.lowercase() }

    /** The cached list, or TERMS when there is none, capped at [stable] entries. */
    fun pickNow(cached: List<String>?, stable: Int = 100): List<String> =
        (cached ?: TERMS).take(stable)

    /**
     * Set while a background rebuild is running, so repeated hintsNow calls do not start extra
     * threads.
     */
    private val refreshing = AtomicBoolean(false)

    /** Starts at most one background rebuild while the cache is missing or stale. */
    fun prefetch(c: Context) {
        val warm = cache
        // Uses the same 60-second freshness window as hints, so no thread is started when hints
        // would just return the cache.
        if (warm != null && System.currentTimeMillis() - warm.first < 60_000) return
        if (!refreshing.compareAndSet(false, true)) return
        // The application context is kept rather than the caller's context, because the thread can
        // outlive the caller.
        val app = c.applicationContext
        // The flag is cleared after the rebuild even if it throws, so a failed rebuild does not
        // block later refreshes.
        val t = Thread(LightningStartRunnable(app, 1), "lt-stt-hints")
        t.priority = Thread.NORM_PRIORITY - 1
        t.start()
    }

    @JvmStatic
    fun prefetchHints(app: Context) { try { hints(app) } catch (_: Throwable) {} ; refreshing.set(false) }

    /**
     * Transcribes a WAV clip with Gemini, trying each model in order. Returns null when no model
     * answers successfully or the transcript is blank.
     */
    fun gemini(key: String, wav: ByteArray, hints: List<String>,
               models: List<String> = listOf("gemini-flash-lite-latest", "gemini-flash-latest"),
               http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request): String? {
        val prompt = geminiPrompt(hints)
        val body = JsonObject().apply {
            add("contents", JsonArray().also { a -> a.add(JsonObject().apply {
                addProperty("role", "user")
                add("parts", JsonArray().apply {
                    add(JsonObject().apply { addProperty("text", prompt) })
                    add(JsonObject().apply { add("inline_data", JsonObject().apply {
                        addProperty("mime_type", "audio/wav")
                        addProperty("data", Base64.getEncoder().encodeToString(wav))
                    })})
                }) })
            })
            // Temperature 0 keeps the transcript deterministic. The 200-token limit is enough for
            // a short voice command.
            add("generationConfig", JsonObject().apply { addProperty("temperature", 0); addProperty("maxOutputTokens", 200) })
        }.toString()
        // Try each model in order; the first 2xx response is used.
        val resp = models.firstNotNullOfOrNull { m ->
            try {
                // A thrown exception or a non-2xx status both count as failure and move on to the
                // next model. If every model fails, the function returns null.
                http("https://generativelanguage.googleapis.com/v1beta/models/$m:generateContent", "POST",
                    mapOf("x-goog-api-key" to key, "Content-Type" to "application/json"), body)
            } catch (e: Exception) { null }?.takeIf { it.code in 200..299 }
        } ?: return null
        return try {
            // Only the first candidate is used, and all of its text parts are joined. Surrounding
            // quotes are stripped because the model may quote its output.
            val text = JsonParser.parseString(resp.body).asJsonObject
                .getAsJsonArray("candidates")?.get(0)?.asJsonObject
                ?.getAsJsonObject("content")?.getAsJsonArray("parts")
                ?.joinToString("") { it.asJsonObject.get("text")?.asString ?: "" }?.trim()?.trim('"')
            // A blank result is returned as null, matching the prompt's instruction to output
            // nothing when there is no speech.
            text?.takeIf { it.isNotBlank() }
        } catch (e: Exception) { null }
    }

    /**
     * At most 80 hints are listed here, whatever size the caller passes.
     */
    fun geminiPrompt(hints: List<String>): String =
        "Transcribe this short voice command exactly as spoken. The speaker mixes Gulf Arabic and " +
        "English in one sentence: write Arabic words in Arabic script and English app names, brands " +
        "and model names in Latin letters as they are normally written (e.g. \u0627\u0641\u062a\u062d WhatsApp, Honor " +
        "Magic V5). Letters spelled next to digits belong together (\"V 5\" = V5). Names on this " +
        "phone: ${hints.take(80).joinToString(", ")}. Output only the transcript, nothing else. " +
        "If there is no speech, output nothing."

    /** Phrase-biasing prompt for Whisper: an example command followed by the hints, up to 600 chars. */
    fun whisperPrompt(hints: List<String>): String {
        val p = "\u0627\u0641\u062a\u062d WhatsApp. "
        val b = StringBuilder(p)
        for (h in hints) {
            // The check counts each hint but not its ", " separator, so the result can slightly
            // exceed 600 characters. The first hint that does not fit stops the loop, and no
            // shorter hint after it is tried.
            if (b.length + h.length > 600) break
            b.append(h).append(", ")
        }
        // Removes the trailing separator before adding the final period. With no hints, only the
        // example command remains, ending in a period.
        return b.toString().trimEnd(',', ' ') + "."
    }
}
