/*
 * Sends chat and model-list requests to an OpenAI-style HTTP API with a bearer key, building and
 * reading JSON with Gson. chat, ping and listModels move the blocking work onto the IO dispatcher.
 * chatBlocking walks a list of model ids, and request does a single HTTP exchange. Every URL,
 * HTTP, network or empty-reply failure becomes an AiError whose kind the caller can act on.
 */
package com.privarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OpenAI-compatible chat client (Gemini's openai path, OpenAI, Groq): one request shape for all
 * providers of [AiPresets]. Every failure is an [AiError] whose [AiError.Kind] the screens map to a
 * message.
 */
object AiClient {

    data class Msg(val role: String, val content: String)

    /** An endpoint base URL and the model ids to try there, in order. */
    data class Target(val base: String, val models: List<String>)

    /** A reply's text and the model that gave it. */
    data class Reply(val text: String, val model: String)

    class AiError(val kind: Kind, val detail: String = "") : Exception("$kind $detail") {
        enum class Kind { NO_KEY, BAD_URL, HTTP, NETWORK, EMPTY }
    }

    /**
     * Timeouts are in milliseconds: 15 s to connect and 60 s to wait for data.
     */
    private const val CONNECT_MS = 15_000
    private const val READ_MS = 60_000

    /** Sends the conversation with the stored provider, model and key; returns the reply text. */
    suspend fun chat(settings: AiSettings, history: List<Msg>): String {
        val key = settings.key() ?: throw AiError(AiError.Kind.NO_KEY)
        val p = settings.provider
        // A blank stored model falls back to the provider's default, and AiPresets.chain turns it
        // into the list of ids to try.
        val model = settings.model.ifBlank { AiPresets.defaultModel(p) }
        val target = Target(p.base, AiPresets.chain(p, model))
        return withContext(Dispatchers.IO) { chatBlocking(target, key, history).text }
    }

    /** One tiny request, to check that the endpoint, key and model answer. */
    suspend fun ping(target: Target, key: String) {
        withContext(Dispatchers.IO) { chatBlocking(target, key, listOf(Msg("user", "ping"))) }
    }

    /**
     * Tries the target's models in order; a model the endpoint refuses gives way to the next one,
     * while a refused key or a network failure ends the attempt at once.
     */
    fun chatBlocking(target: Target, key: String, msgs: List<Msg>): Reply {
        // A key that is empty after KeyText.clean fails here, before any network use.
        if (KeyText.clean(key).isEmpty()) throw AiError(AiError.Kind.NO_KEY)
        val url = endpoint(target.base, "chat/completions")
        // Because there is always at least one attempt, this starting EMPTY error is always
        // replaced by the last attempt's own error.
        var last: AiError = AiError(AiError.Kind.EMPTY)
        // An empty model list still makes one attempt, sending no model field and leaving the
        // choice to the endpoint.
        for (model in target.models.ifEmpty { listOf("") }) {
            val body = JsonObject().apply {
                if (model.isNotBlank()) addProperty("model", model)
                add("messages", JsonArray().apply {
                    msgs.forEach { m -> add(JsonObject().apply { addProperty("role", m.role); addProperty("content", m.content) }) }
                })
            }
            try {
                val json = request(url, key, body.toString())
                // The reply text is read from choices[0].message.content; a missing, null or
                // wrongly typed part gives null instead of an exception.
                val text = runCatching {
                    JsonParser.parseString(json).asJsonObject.getAsJsonArray("choices")
                        ?.firstOrNull()?.asJsonObject?.getAsJsonObject("message")
                        ?.get("content")?.takeIf { !it.isJsonNull }?.asString
                }.getOrNull()
                // A blank reply counts as a failure of this model, so the next model is tried.
                if (text.isNullOrBlank()) throw AiError(AiError.Kind.EMPTY, model)
                // The model named in the response is reported when present; otherwise the
                // requested id is used, which is blank if none was sent.
                val used = runCatching { JsonParser.parseString(json).asJsonObject.get("model")?.asString }
                    .getOrNull() ?: model
                return Reply(text.trim(), used)
            } catch (e: AiError) {
                last = e
                // A detail starting with 401 or 403 means the key was refused, so no other model
                // is tried; other codes, such as 404, move on to the next model.
                if (e.kind == AiError.Kind.HTTP && (e.detail.startsWith("401") || e.detail.startsWith("403"))) throw e
                if (e.kind == AiError.Kind.NETWORK) throw e
            }
        }
        throw last
    }

    /** The chat model ids the endpoint lists. */
    suspend fun listModels(base: String, key: String): List<String> = withContext(Dispatchers.IO) {
        if (KeyText.clean(key).isEmpty()) throw AiError(AiError.Kind.NO_KEY)
        val json = request(endpoint(base, "models"), key, null)
        val ids = runCatching {
            JsonParser.parseString(json).asJsonObject.getAsJsonArray("data")
                .mapNotNull { it.asJsonObject.get("id")?.asString }
        }.getOrElse { throw AiError(AiError.Kind.EMPTY, "models") }
        AiPresets.chatModels(ids)
    }

    private fun endpoint(base: String, path: String): URL {
        val b = base.trim().trimEnd('/')
        // Only http and https bases are accepted; anything else fails as BAD_URL, with the trimmed
        // base as its detail.
        if (!b.startsWith("https://") && !b.startsWith("http://")) throw AiError(AiError.Kind.BAD_URL, b)
        return try { URL("$b/$path") } catch (e: MalformedURLException) { throw AiError(AiError.Kind.BAD_URL, b) }
    }

    /** GET when [body] is null, else POST of the JSON body; returns the 2xx response text. */
    private fun request(url: URL, key: String, body: String?): String {
        val c = try { url.openConnection() as HttpURLConnection } catch (e: IOException) {
            throw AiError(AiError.Kind.NETWORK, e.message.orEmpty())
        }
        try {
            c.connectTimeout = CONNECT_MS; c.readTimeout = READ_MS
            c.setRequestProperty("Authorization", "Bearer " + KeyText.clean(key))
            c.setRequestProperty("Accept", "application/json")
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = c.responseCode
            if (code !in 200..299) {
                // The error body's JSON error.message is preferred, and the first 200 characters
                // of the raw body are used otherwise, so the detail always starts with the status
                // code, such as "404 …".
                val err = runCatching { c.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
                val msg = runCatching {
                    JsonParser.parseString(err).asJsonObject.getAsJsonObject("error")?.get("message")?.asString
                }.getOrNull() ?: err.take(200)
                throw AiError(AiError.Kind.HTTP, "$code ${msg.trim()}".trim())
            }
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            throw AiError(AiError.Kind.NETWORK, e.message.orEmpty())
        } finally {
            // disconnect runs on every path, including after the AiErrors thrown above.
            c.disconnect()
        }
    }
}
