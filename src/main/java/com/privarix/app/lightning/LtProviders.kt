package com.privarix.app.lightning

import com.privarix.app.ai.AiPresets
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.util.regex.Pattern

object LtProviders {

    enum class Provider(val id: String, val base: String?) {
        GEMINI("gemini", null),
        OPENAI("openai", "https://api.openai.com/v1"),
        GROQ("groq", "https://api.groq.com/openai/v1");

        /** Unknown id -> GEMINI. */
        companion object { fun of(s: String?) = entries.firstOrNull { it.id == s } ?: GEMINI }
    }

    /** The chat provider under its short name. */
    typealias P = Provider

    /** A model id as a provider lists it. */
    typealias Model = String

    /** Model id with a short gallery tag. */
    data class ModelEntry(val id: String, val tag: String) {
        override fun toString() = "M(id=$id, tag=$tag)"
    }

    /* ── gallery: list<(id, tag)> per provider, in display order ── */

    val GEMINI = listOf(
        ModelEntry("gemini-flash-lite-latest", "fast"),
        ModelEntry("gemini-flash-latest", "rec"),
    ) + AiPresets.GEMINI_MODELS.map { it.id }
        .filter { it != "gemini-flash-latest" && it != "gemini-flash-lite-latest" }
        .map {
            // Lite ids are tagged fast even when they are previews; the "lite" test comes first.
            ModelEntry(it, when {
                "lite" in it -> "fast"
                "preview" !in it -> "balanced"
                else -> "preview"
            })
        } + listOf(
        ModelEntry("gemini-3.6-flash", "balanced"),
        ModelEntry("gemini-3.7-flash", "smart"),
        ModelEntry("gemini-pro-latest", "smart"),
        ModelEntry("gemini-3.1-pro-preview", "preview"),
    )

    /** Inline chat-model gallery; text-capable chat models only (no tts/image/embedding). */
    val OPENAI = listOf(
        ModelEntry("gpt-6-luna", "rec"),
        ModelEntry("gpt-6.1-sol", "smart"),
        ModelEntry("gpt-6-sol", "smart"),
        ModelEntry("gpt-6-astra", "smart"),
        ModelEntry("gpt-5.6-sol", "balanced"),
        ModelEntry("gpt-5.6-terra", "balanced"),
        ModelEntry("gpt-5.6-luna", "fast"),
        ModelEntry("gpt-5.5", "balanced"),
        ModelEntry("gpt-5.4", "balanced"),
        ModelEntry("gpt-5.4-mini", "fast"),
        ModelEntry("gpt-5.4-nano", "cheap"),
        ModelEntry("gpt-5.2", "balanced"),
        ModelEntry("gpt-5.1", "balanced"),
        ModelEntry("gpt-5", "balanced"),
        ModelEntry("gpt-5-mini", "fast"),
        ModelEntry("gpt-5-nano", "cheap"),
        ModelEntry("gpt-4.1", "balanced"),
        ModelEntry("gpt-4.1-mini", "fast"),
        ModelEntry("gpt-4.1-nano", "cheap"),
        ModelEntry("gpt-4o", "balanced"),
        ModelEntry("gpt-4o-mini", "cheap"),
    )

    val GROQ = listOf(
        ModelEntry("openai/gpt-oss-20b", "fast"),
        ModelEntry("openai/gpt-oss-120b", "rec"),
        ModelEntry("qwen/qwen3.8-27b", "balanced"),
        ModelEntry("llama-3.1-8b-instant", "fast"),
        ModelEntry("llama-3.3-70b-versatile", "fast"),
        ModelEntry("allam-2-7b", "chat"),
    )

    /* ── model list fetch + ranking ── */

    private val geminiSkip = Regex(
        "tts|image|banana|robotics|computer-use|transcribe|lyria|antigravity|" +
            "deep-research|embed|aqa|live|veo|imagen|omni|customtools",
        RegexOption.IGNORE_CASE
    )

    /**
     * "-pro(-|$)" drops "-pro" variants only at a segment boundary, so ids like "gpt-5-pro" go but
     * "prompt" is untouched.
     */
    private val skip = Regex(
        "embed|tts|audio|image|imagen|veo|live|realtime|transcri|whisper|dall-e|moderation|" +
            "search|codex|sora|babbage|davinci|instruct|translate|robotics|" +
            "computer-use|aqa|banana|lyria|antigravity|diarize|-pro(-|\$)|" +
            "multi-agent|grok-build|imagine|voice|orpheus|guard|playai",
        RegexOption.IGNORE_CASE
    )

    /**
     * Drops pinned snapshots such as "-2024-08-06" or "-0613" so only the rolling aliases stay.
     */
    private val dated = Regex("-(\\d{4}-\\d{2}-\\d{2}|\\d{4})$")

    /** Gemini models endpoint -> text model ids; throws LtError on a missing key or HTTP failure. */
    @Throws(LtError::class)
    fun listGemini(key: String?): List<String> {
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        val r = LtHttp.request(
            "https://generativelanguage.googleapis.com/v1beta/models?pageSize=200",
            "GET",
            mapOf("x-goog-api-key" to key),
            null,
        )
        // A bad Gemini key can come back as 400, not only 401/403, so 400 is also reported as a
        // key error.
        if (r.code == 401 || r.code == 403 || r.code == 400) throw LtError(LtError.Kind.KEY, "${r.code}")
        if (r.code !in 200..299) throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        return geminiTextModels(r.body)
    }

    /** GET {base}/models -> ranked chat model ids; throws LtError on a missing key, bad URL or HTTP failure. */
    @Throws(LtError::class)
    fun listOpenAi(base: String, key: String?): List<String> {
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        // This check runs before any request, so the key is never sent to a non-https,
        // non-localhost base.
        if (!urlOk(base)) throw LtError(LtError.Kind.HTTP, "URL")
        val r = LtHttp.request(
            "${base.trimEnd('/')}/models",
            "GET",
            mapOf("Authorization" to "Bearer $key"),
            null,
        )
        // Here 400 is not treated as a key error; it falls through to HTTP with the server
        // message.
        if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, "${r.code}")
        if (r.code !in 200..299) throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        // Malformed JSON, a non-object body or a missing "data" array all end up as EMPTY rather
        // than a parse exception.
        val data = try {
            JsonParser.parseString(r.body).asJsonObject["data"]?.asJsonArray
        } catch (e: Exception) { null } ?: throw LtError(LtError.Kind.EMPTY)
        val ids = data.mapNotNull { (it as? JsonObject)?.get("id")?.asString }
        return chatModels(ids)
    }

    /* ── model chain: preferred leads, rest as fallback ──────── */

    private fun chainOk(list: List<String>, p: Provider, m: String): Boolean =
        !m.isBlank() && m in list && !LtNeg.modelSkip(p.id, m)

    /** Version parse for ranking chat models (newest first): "gpt-5.6" -> 5.6; o3 -> 0.31;
     *  unparsed 0.0 (sinks). */
    private fun chatModelsVer(id: String): Double {
        // First match wins, so "gpt-4o-mini" reads as 4.0 and "gpt-4.1-nano" as 4.1.
        Regex("(?:gpt|grok|gemini)-(\\d+(?:\\.\\d+)?)").find(id)?.groupValues?.get(1)
            ?.toDoubleOrNull()?.let { return it }
        // o-series ids rank just above their tenth: "o3" gives 3/10 + 0.01 = 0.31, so it sorts
        // below any gpt-N with N ≥ 1 but above unparsed ids at 0.0.
        Regex("^o(\\d+)").find(id)?.groupValues?.get(1)?.toDoubleOrNull()
            ?.let { return it / 10 + 0.01 }
        return 0.0
    }

    fun models(p: Provider): List<ModelEntry> = when (p) {
        // The Gemini gallery joins fixed entries with preset ids, so the same id can appear twice;
        // the first occurrence and its tag win.
        Provider.GEMINI -> GEMINI.distinctBy { it.id }
        Provider.OPENAI -> OPENAI.distinctBy { it.id }
        // The Groq list is used as is, with no de-duplication.
        Provider.GROQ -> GROQ
    }

    /** Preferred model first when usable, else the chosen one, else the first usable gallery model;
     *  then the other usable models, then the remaining ones. Blanks dropped, capped at 4. */
    fun chain(p: Provider, chosen: String): List<String> {
        val g = models(p).map { it.id }
        // The preferred model is used only if it is in this provider's gallery and not skipped;
        // otherwise it is ignored silently.
        val pref = LtNeg.preferredModel(p.id)?.takeIf { chainOk(g, p, it) }
        val start = pref ?: chosen.takeIf { chainOk(g, p, it) }
            ?: g.firstOrNull { chainOk(g, p, it) }
            ?: defaultModel(p)
        val good = g.filter { it != start && chainOk(g, p, it) }
        // Skipped models still trail as a last resort after every usable one.
        val rest = g.filter { it != start && it !in good && !it.isNullOrBlank() }
        // distinct() guards against a start that duplicates a gallery entry; take(4) caps the
        // number of attempts.
        return (listOf(start) + good + rest).filter { !it.isNullOrBlank() }.distinct().take(4)
    }

    /** First gallery model of a provider, or "" when there is none. */
    fun defaultModel(p: Provider): String = models(p).firstOrNull()?.id ?: ""

    /**
     * Only the gpt-oss family on Groq gets search, and safeguard variants are excluded even though
     * they share the prefix.
     */
    fun groqSearch(model: String): Boolean = model.startsWith("openai/gpt-oss") && "safeguard" !in model

    /** Extra request fields for Groq reasoning models. */
    fun groqVoiceExtras(model: String): Map<String, Any> = when {
        model.startsWith("openai/gpt-oss") -> mapOf("reasoning_effort" to "low", "include_reasoning" to false)
        model.startsWith("qwen/qwen3") -> mapOf("reasoning_effort" to "none", "reasoning_format" to "hidden")
        else -> emptyMap()
    }

    // ── pure helpers ───────────────────────────────────────

    /** Gemini generateContent-only ids, `models/` stripped, sorted; empty on any parse failure. */
    fun geminiTextModels(json: String): List<String> = try {
        val arr = JsonParser.parseString(json).asJsonObject["models"]?.asJsonArray
        arr?.mapNotNull { el ->
            val o = el.asJsonObject
            // Entries without a name are dropped; any other malformed entry throws, and the outer
            // catch turns that into an empty list.
            val id = o["name"]?.asString?.removePrefix("models/") ?: return@mapNotNull null
            val methods = o["supportedGenerationMethods"]?.asJsonArray?.map { it.asString }
                ?: emptyList()
            if ("generateContent" !in methods) return@mapNotNull null
            // This drops non-Gemini families that the endpoint also lists for generateContent.
            if (!id.startsWith("gemini")) return@mapNotNull null
            if (geminiSkip.containsMatchIn(id)) return@mapNotNull null
            id
        }?.distinct()?.sorted() ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Inline chat ids only: strip `models/`, skip embedding/audio/video/image/realtime, drop dated
     *  snapshots (-YYYY-MM-DD/-YYYY), rank chat models (higher version, shorter, then alpha). */
    fun chatModels(ids: List<String>): List<String> = ids
        .map { it.removePrefix("models/").trim() }
        .filter { it.isNotEmpty() && !skip.containsMatchIn(it) && !dated.containsMatchIn(it) }
        .distinct()
        .sortedWith(
            compareByDescending<String> { chatModelsVer(it) }
                .thenBy { it.length }
                .thenBy { it }
        )

    /* 'Try again in 1h2m3.5s' duration -> ms, null if absent. */
    fun retryAfterMs(msg: String): Long? {
        // Only "Try again in …" phrasing matches; "m(?!s)" keeps the minutes group from eating the
        // "m" of "ms", so "1h2m3.5s" parses as 1h, 2m, 3.5s. Case-insensitive, so "try again in"
        // also matches.
        val m = Pattern.compile("try again in ((?:\\d+h)?(?:\\d+m(?!s))?(?:[0-9.]+(?:ms|s))?)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(msg)
        if (!m.find()) return null
        var total = 0.0; var any = false
        // Alternation lists "ms" before "m", so "500ms" is 500 ms, not 500 minutes. Example:
        // "1h2m3.5s" gives 3,600,000 + 120,000 + 3,500 = 3,723,500 ms.
        Regex("([0-9.]+)(h|ms|m|s)").findAll(m.group(1) ?: "").forEach { g ->
            val v = g.groupValues[1].toDoubleOrNull() ?: return@forEach
            total += when (g.groupValues[2]) { "h" -> v * 3_600_000; "m" -> v * 60_000; "s" -> v * 1_000; else -> v }
            any = true
        }
        // Null when the captured duration held no usable number, so callers cannot mistake it for
        // a zero wait.
        return if (any) total.toLong() else null
    }

    /** OpenAI-compatible base must be https or localhost. */
    fun urlOk(base: String): Boolean {
        return try {
            // Plain http is accepted only for localhost or 127.0.0.1. A malformed URL throws and
            // yields false.
            val u = URL(base.trim()); u.protocol == "https" || (u.protocol == "http" && (u.host == "localhost" || u.host == "127.0.0.1"))
        } catch (e: Exception) { false }
    }
}
