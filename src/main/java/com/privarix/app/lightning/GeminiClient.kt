package com.privarix.app.lightning

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Gemini REST client that walks a chain of models, retrying or rotating on failure, and parses
 * replies into LtReply.
 */
class GeminiClient(
    val models: List<String> = DEFAULT_MODELS,
    private val endpoint: String = "https://generativelanguage.googleapis.com/v1beta/models/",
    private val http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    private val retryDelayMs: Long = 700L,
) {
    /** Memo: the system prompt and its escaped JSON string, reused while
     *  the prompt stays the same. */
    @Volatile private var sysMemo: Pair<String, String>? = null

    /** Build the request body. Lite models outside the gemini-2.x family
     *  get thinkingConfig minimal. */
    fun body(
        model: String,
        system: String,
        contents: JsonArray,
        tools: JsonArray?,
    ): JsonObject = JsonObject().apply {
        add("systemInstruction", JsonObject().apply {
            add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", system) }) })
        })
        add("contents", contents)
        tools?.let { add("tools", it) }
        add("generationConfig", JsonObject().apply {
            addProperty("temperature", 0.4)
            addProperty("maxOutputTokens", 1024)
            // Example: "gemini-flash-lite-latest" gets thinkingConfig; "gemini-2.5-flash-lite"
            // does not, nor does any non-lite model.
            if ("lite" in model && !model.startsWith("gemini-2.")) {
                add("thinkingConfig", JsonObject().apply { addProperty("thinkingLevel", "minimal") })
            }
        })
    }

    fun bodyText(
        model: String,
        system: String,
        contents: JsonArray,
        tools: JsonArray?,
    ): String {
        // Memoized escaping of the system prompt.
        val m = sysMemo
        // Reuses the escaped prompt only when the same prompt text comes back; any other prompt
        // replaces the memo.
        val sysJson = m?.takeIf { it.first == system }?.second
            ?: JsonPrimitive(system).toString().also { sysMemo = system to it }
        // The shared static tool list (matched by identity) has a
        // pre-serialized form; anything else serializes fresh.
        val toolsJson = when {
            tools == null -> null
            // Identity check, not equality: an equal but separately built array is serialized
            // fresh, so the cached text cannot drift from it.
            tools === LtTools.declarations() -> LtTools.declarationsJson
            else -> tools.toString()
        }
        // Same key order as body(), so the text matches the tree serializer.
        val cfg = body(model, "", JsonArray(), null).get("generationConfig")
        val toolSeg = if (toolsJson != null) ""","tools":$toolsJson""" else ""
        // Hand-assembled text; the tools segment is omitted entirely when tools is null, matching
        // body() leaving the key out.
        return """{"systemInstruction":{"parts":[{"text":$sysJson}]},"contents":$contents$toolSeg,"generationConfig":$cfg}"""
    }

    /** Text-only grounded call: sends a request whose only tool is
     *  `googleSearch`, through [generate]'s retry and error handling. */
    fun search(
        key: String?,
        system: String,
        contents: JsonArray,
        chain: List<String> = models,
    ): LtReply {
        val searchTools = JsonArray().apply {
            add(JsonObject().apply { add("googleSearch", JsonObject()) })
        }
        return try {
            generate(key, system, contents, searchTools, chain)
        } catch (e: LtError) {
            // Missing-key and network failures pass through untouched so callers see the real
            // cause.
            if (e.kind == LtError.Kind.NO_KEY || e.kind == LtError.Kind.NET) throw e
            // A KEY failure on the search request is reported as HTTP;
            // other kinds are kept as-is.
            throw LtError(
                if (e.kind == LtError.Kind.KEY) LtError.Kind.HTTP else e.kind,
                "search ${e.detail}",
            )
        }
    }

    fun generate(
        key: String?,
        system: String,
        contents: JsonArray,
        tools: JsonArray?,
        chain: List<String> = models,
    ): LtReply {
        val k = key
        // Fails before any request when the key is null, empty or whitespace.
        if (k.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        var lastError: LtError? = null
        // When streaming with a hedge, an alternate chain model is raced
        // alongside each model turn.
        val hedge = LtStream.on && LtStream.gemHedgeMs > 0
        // Each model gets at most two attempts; the second happens only after a 500 or 503 with no
        // hedge.
        for ((i, m) in chain.withIndex()) {
            for (attempt in 0..1) {
                try {
                    // Pause before the single retry of the same model.
                    if (attempt > 0) Thread.sleep(retryDelayMs)
                    val headers = mapOf(
                        "Content-Type" to "application/json; charset=utf-8",
                        "x-goog-api-key" to k,
                    )
                    // Alternate model for the hedge, if LtVoiceFast.geminiHedgeAlt
                    // offers one.
                    val altEndpoint = if (hedge)
                        // Null from geminiHedgeAlt means no alternate, and the post races nothing.
                        LtVoiceFast.geminiHedgeAlt(chain, i)
                            ?.let { endpoint + it + ":streamGenerateContent?alt=sse" }
                    else null
                    val r = if (LtStream.on)
                        LtStream.post(LtStream.Kind.GEMINI,
                            endpoint + m + ":streamGenerateContent?alt=sse",
                            headers, bodyText(m, system, contents, tools), altEndpoint)
                    else
                        http(endpoint + m + ":generateContent", "POST", headers,
                            bodyText(m, system, contents, tools))
                    if (r.code !in 200..299) {
                        val msg = LtHttp.errorMessage(r.body)
                        // 400 "API key not valid" is a key problem, not a model one.
                        if (r.code == 401 || r.code == 403 || (r.code == 400 && msg.contains("API key", true)))
                            throw LtError(LtError.Kind.KEY, "${r.code}")
                        val err = if (r.code == 429) LtErrPick.gemini429(msg)
                        else LtError(LtError.Kind.HTTP, "${r.code} $msg")
                        Log.w("Lightning", "gemini $m HTTP ${r.code} ${err.kind}")
                        // LtErrPick.pick decides which error, old or new, is the one finally
                        // reported.
                        lastError = LtErrPick.pick(lastError, err)
                        // With a hedge the race already covers the stall, so a 500 or 503 moves
                        // straight to the next model.
                        if (!hedge && (r.code == 503 || r.code == 500) && attempt == 0) continue
                        break; // otherwise rotate to the next model
                    }
                    return parse(r.body, m)
                } catch (e: LtError) {
                    // Key errors escape every model; any other LtError, including from parse, ends
                    // this model and tries the next.
                    if (e.kind == LtError.Kind.KEY || e.kind == LtError.Kind.NO_KEY) throw e
                    lastError = LtErrPick.pick(lastError, e)
                    break
                }
            }
        }
        // Empty chain, or every model failing without a recorded error, reports EMPTY.
        throw lastError ?: LtError(LtError.Kind.EMPTY)
    }

    /** Parse one generateContent response into a LtReply. */
    @Throws(LtError::class)
    fun parse(json: String, model: String): LtReply {
        val obj = JsonParser.parseString(json).asJsonObject
        val candidate = obj.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject
            ?: throw LtError(LtError.Kind.EMPTY, obj.get("promptFeedback")?.toString()?.take(120) ?: "")
        val content = candidate.getAsJsonObject("content") ?: throw LtError(
            LtError.Kind.EMPTY, candidate.get("finishReason")?.asString ?: "")
        val parts = content.getAsJsonArray("parts") ?: JsonArray()
        val texts = StringBuilder()
        val calls = mutableListOf<LtCall>()
        for (partEl in parts) {
            val part = partEl.asJsonObject
            // Thought parts are dropped so internal reasoning never reaches text or calls.
            if (part.get("thought")?.asBoolean == true) continue // skip thought parts
            part.get("text")?.asString?.let { texts.append(it) }
            part.getAsJsonObject("functionCall")?.let { fc ->
                calls.add(LtCall(
                    name = fc.get("name").asString,
                    args = fc.getAsJsonObject("args") ?: JsonObject(),
                    id = fc.get("id")?.asString,
                ))
            }
        }
        // A reply with only whitespace text and no function calls counts as empty.
        if (texts.isBlank() && calls.isEmpty()) {
            throw LtError(LtError.Kind.EMPTY, candidate.get("finishReason")?.asString ?: "")
        }
        // Ensures role is set on the returned content, which is changed in place.
        if (!content.has("role")) content.addProperty("role", "model")
        // Google Search grounding sources from the candidate, de-duplicated
        // by uri and capped at 5.
        val sources = try {
            candidate.getAsJsonObject("groundingMetadata")
                ?.getAsJsonArray("groundingChunks")
                ?.mapNotNull { el: JsonElement ->
                    val web = el.asJsonObject.getAsJsonObject("web") ?: return@mapNotNull null
                    val uri = web.get("uri")?.asString ?: return@mapNotNull null
                    // A blank or missing title falls back to the uri.
                    LtSource((web.get("title")?.asString)?.takeUnless { it.isBlank() }
                        ?: uri, uri)
                }?.distinctBy { it.uri }?.take(5)
                ?: emptyList()
        } catch (_: Exception) {
            emptyList() // a grounding-shape surprise must never fail the reply
        }
        return LtReply(
            content = content,
            text = texts.toString().trim(),
            calls = calls,
            model = obj.get("modelVersion")?.asString ?: model,
            sources = sources,
        )
    }

    /** One-turn connectivity probe. Returns the model that answered. */
    fun test(key: String?): String {
        val contents = JsonArray().apply {
            add(Lt.user("Reply with the single word OK."))
        }
        // Runs through the full chain, so the returned name shows which model answered first.
        return generate(key, "You are a connectivity test.", contents, null).model
    }

    companion object {
        val DEFAULT_MODELS = listOf("gemini-flash-lite-latest", "gemini-flash-latest", "gemini-3.1-flash-lite")
    }
}
