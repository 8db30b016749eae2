package com.privarix.app.lightning

import android.util.Log
import com.privarix.app.roles.assist.AssistLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Conversation brain speaking the Responses API (`<base>/responses`).
 *
 * Keeps a bounded rolling history, optionally offers the `web_search` tool and the
 * app's function tools, runs confirmed tool calls and feeds their results back until
 * the model answers with text. Per-model request quirks are learned once so later
 * turns skip the features a model rejected.
 *
 * @param base       provider base URL
 * @param models     fallback chain of model ids, best first
 * @param key        API key for the provider
 * @param system     system prompt sent as `instructions`
 * @param exec       tool executor (returns a structured JSON result)
 * @param confirm    confirmation gate asked before each tool call runs
 * @param http       transport (LtHttp by default)
 * @param maxRounds  tool-call round cap per answer
 * @param maxTurns   rolling exchange cap kept in the request
 * @param now        clock in milliseconds
 */
class LtResponsesBrain(
    private val base: () -> String,
    private val models: () -> List<String>,
    private val key: () -> String?,
    private val system: () -> String,
    private val exec: suspend (LtCall) -> JsonObject,
    private val confirm: suspend (LtCall) -> Boolean,
    private val http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    private val now: () -> Long = System::currentTimeMillis,
) : LtChat {

    // rolling raw Responses‑API history (user msgs, function_call, function_call_output)
    private val history = mutableListOf<JsonObject>()
    /**
     * Indices into history, ascending, first always 0 after trimming; they must be shifted
     * whenever items are removed from the front.
     */
    private val turnStarts = mutableListOf<Int>()  // history index where each exchange starts
    /**
     * Epoch millis before which web search is not offered; zero means it is available.
     */
    private var searchOffUntil = 0L
    // learned per-model quirks (no_search / no_include / no_limit) and the one-shot
    // rate-limit wait marker ("waited").
    private val quirks = mutableMapOf<String, MutableSet<String>>()
    override var lastModel: String = ""
        private set

    override suspend fun answer(
        text: String, search: Boolean, voice: String,
    ): LtAnswer {
        // Trims whole exchanges, oldest first, so the request never splits a user message from its
        // function_call and function_call_output items. turnStarts[1] is where the second exchange
        // begins. For example, with starts [0, 3, 7] the first three items go and the starts
        // become [0, 4]. This assumes maxTurns is at least 2 so that index 1 exists.
        while (turnStarts.size >= maxTurns) {
            val cut = turnStarts[1]
            repeat(cut) { history.removeAt(0) }
            turnStarts.removeAt(0)
            for (i in turnStarts.indices) {
                turnStarts[i] = turnStarts[i] - cut
            }
        }
        // Recorded before the user message is added, so the index points at that message.
        turnStarts.add(history.size)
        history.add(JsonObject().apply {
            addProperty("role", "user"); addProperty("content", text)
        })

        // Web search is only asked for on the first round of an answer; follow-up rounds only
        // carry tool results.
        val web = search && now() >= searchOffUntil
        // Function tools are offered when searching or when the text looks like it needs an
        // action, and always once a tool call has happened so the model can keep calling.
        val acts = search || LtVoiceFast.needsTools(text)
        var calls = 0; var soft = ""
        val sources = mutableListOf<LtSource>(); var searched = false

        // each 'continue' adds function_call_output items to history and loops, so the
        // next request round is just a rebuild of the same array — no separate list.
        while (true) {
            val input = JsonArray().apply { history.forEach { add(it) } }
            val (json, model, searchUsed) = post(
                input,
                search = web && calls == 0, tools = acts || calls > 0,
            )
            // post reports whether search was actually sent; if this model learned no_search, the
            // app stops offering search to every model for ten minutes and passes a soft notice to
            // the caller.
            if (web && calls == 0 && !searchUsed) {
                searchOffUntil = now() + 600_000  // back off web search for 10 minutes
                soft = "web_search not available"
            }
            lastModel = json.get("model")?.asString ?: model
            val parsed = parse(json)
            searched = searched || parsed.searched
            sources += parsed.sources
            // The raw output items, including function_call entries, go back into history because
            // each function_call_output must follow its matching call by call_id.
            history.addAll(parsed.items)

            // After maxRounds tool rounds, further calls are answered as skipped and whatever text
            // came with them is returned, which may be blank and become "…".
            if (parsed.calls.isNotEmpty() && calls < maxRounds) {
                calls++
                parsed.calls.forEachIndexed { i, c ->
                    if (!confirm(c)) {
                        // user declined: answer this and every remaining call as not done,
                        // then reply with the given text.
                        for (rest in parsed.calls.drop(i)) {
                            history.add(result(
                                rest,
                                Lt.fail(if (rest === c) "The user said no. Nothing was done." else "Skipped: the user cancelled."),
                            ))
                        }
                        // The canned voice reply is stored as the assistant turn, so the next
                        // exchange sees the refusal as answered.
                        history.add(JsonObject().apply {
                            addProperty("role", "assistant"); addProperty("content", voice)
                        })
                        return LtAnswer(voice, emptyList(), lastModel)
                    }
                    val output = try {
                        exec(c)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Lt.fail(e.javaClass.simpleName)
                    }
                    history.add(result(c, output))
                }
                continue
            }

            for (c in parsed.calls) {
                history.add(result(c, Lt.fail("Skipped: the tool round limit was reached.")))
            }
            val spoken = LtText.speakable(parsed.text)
                .ifBlank { "…" }
            // Sources are collected across all rounds, so they are deduplicated by uri and capped
            // at five again here.
            val source = sources.distinctBy { it.uri }.take(5)
            return LtAnswer(spoken, source, lastModel, searched, soft)
        }
    }

    override fun clear() {
        history.clear(); turnStarts.clear()
    }

    // ── parsing ─────────────────────────────────────────────────────────────
    data class Out(
        val text: String, val calls: List<LtCall>,
        val sources: List<LtSource>, val searched: Boolean,
        val items: List<JsonObject>,
    )

    fun parse(o: JsonObject): Out {
        val arr: List<JsonObject> = o.getAsJsonArray("output")
            ?.mapNotNull { it as? JsonObject } ?: emptyList()
        val text = StringBuilder()
        val sources = mutableListOf<LtSource>()
        val calls = mutableListOf<LtCall>()
        var searched = false
        for (item in arr) {
            when (item.get("type")?.asString) {
                "message" -> {
                    // A message without a content array contributes nothing; continue moves on to
                    // the next output item.
                    val content = item.getAsJsonArray("content") ?: continue
                    for (part in content) {
                        val p = part.asJsonObject
                        if (p.get("type")?.asString != "output_text") continue
                        text.append(p.get("text")?.asString ?: "")
                        p.getAsJsonArray("annotations")?.forEach { ann ->
                            val a = ann.asJsonObject
                            if (a.get("type")?.asString == "url_citation") {
                                val u = a.get("url")?.asString
                                if (u != null) {
                                    // A blank or missing title falls back to the raw url.
                                    val title = a.get("title")?.asString?.ifBlank { null } ?: u
                                    sources.add(LtSource(
                                        title,
                                        u.replace("?utm_source=openai", "").replace("&utm_source=openai", ""),
                                    ))
                                }
                            }
                        }
                    }
                }

                "function_call" -> {
                    // Malformed or missing arguments become an empty object, so the call still
                    // runs and the tool can report the problem itself.
                    val args = try {
                        JsonParser.parseString(item.get("arguments")?.asString ?: "{}")
                            .asJsonObject
                    } catch (e: Exception) {
                        JsonObject()
                    }
                    calls.add(LtCall(
                        item.get("name")?.asString ?: "", args,
                        item.get("call_id")?.asString,
                    ))
                }

                "web_search_call" -> searched = true
            }
        }
        /**
         * All output items are returned unfiltered, including reasoning and web_search_call
         * entries, so they can be replayed as history.
         */
        return Out(text.toString().trim(), calls, sources.distinctBy { it.uri }.take(5), searched, arr)
    }

    // ── wire ────────────────────────────────────────────────────────────────
    /** Returns the response JSON, the model that answered and whether web search was offered. */
    fun post(
        input: JsonArray,
        search: Boolean,
        tools: Boolean = true,
        instructions: String = system(),
    ): Triple<JsonObject, String, Boolean> {
        val k = key()?.takeIf { it.isNotBlank() } ?: throw LtError(LtError.Kind.NO_KEY)
        val url = base().trim().trimEnd('/')
        if (!LtProviders.urlOk(url)) throw LtError(LtError.Kind.HTTP, "URL")
        var lastErr: LtError? = null
        // An empty model list still makes one attempt with an empty model id, letting the provider
        // pick its default.
        val chain = models().ifEmpty { listOf("") }
        for (model in chain) {
            // Quirks are kept per model id for the life of this object, so a feature rejected once
            // is never sent to that model again.
            val q = quirks.getOrPut(model) { mutableSetOf() }
            var bodyErrs = 0
            while (true) {
                val doSearch = search && "no_search" !in q
                val body = JsonObject().apply {
                    addProperty("model", model)
                    if (instructions.isNotBlank()) {
                        addProperty("instructions", instructions)
                    }
                    add("input", input)
                    if (tools) {
                        add("tools", this@LtResponsesBrain.tools(doSearch))
                    }
                    // With store off, encrypted reasoning is requested so reasoning items can be
                    // sent back in the input on later rounds.
                    addProperty("store", false)
                    if ("no_include" !in q) {
                        add("include", JsonArray().apply { add("reasoning.encrypted_content") })
                    }
                    if ("no_limit" !in q) {
                        addProperty("max_output_tokens", 2_000)
                    }
                    if (LtStream.on) {
                        addProperty("stream", true)
                    }
                }
                val resp = if (LtStream.on) {
                    LtStream.post(
                        LtStream.Kind.RESPONSES, "$url/responses",
                        mapOf("Content-Type" to "application/json; charset=utf-8", "Authorization" to "Bearer $k"),
                        body.toString(),
                    )
                } else {
                    http(
                        "$url/responses", "POST",
                        mapOf("Content-Type" to "application/json; charset=utf-8", "Authorization" to "Bearer $k"),
                        body.toString(),
                    )
                }
                if (resp.code in 200..299) {
                    // Success clears the wait marker, so a later 429 may wait again.
                    q.remove("waited")
                    val rjson = try {
                        JsonParser.parseString(resp.body).asJsonObject
                    } catch (e: Exception) {
                        null
                    } ?: throw LtError(LtError.Kind.EMPTY)
                    val rhost = if (url.contains("groq")) "groq" else if (url.contains("openai")) "openai" else "api"
                    LtNeg.modelOk(rhost, model)
                    try {
                        AssistLog.mark("llm_model=$model")
                    } catch (e: Exception) {
                    }
                    return Triple(rjson, model, doSearch)
                }
                val em = LtHttp.errorMessage(resp.body)
                // a rate-limit 429 may carry a retry hint
                val wait = when {
                    // Only 429s that mention a rate limit are retried in place; others, such as
                    // quota errors, fall through to the next model.
                    resp.code == 429 && resp.body.lowercase().contains("rate limit") ->
                        LtProviders.retryAfterMs(resp.body)?.div(1000.0)

                    else -> null
                }
                // short waits only, and only once in a row per model
                if (wait != null && wait <= 12 && "waited" !in q) {
                    q.add("waited")
                    Thread.sleep((wait * 1000).toLong() + 300)
                    continue
                }
                q.remove("waited")
                // on 400 (at most 3 times), drop the feature the error names for this model and retry
                if (resp.code == 400 && bodyErrs++ < 3) {
                    val low = em.lowercase()
                    if (("web_search" in low || "web search" in low) && "no_search" !in q) {
                        q.add("no_search")
                        continue
                    }
                    if (("include" in low || "encrypted" in low) && "no_include" !in q) {
                        q.add("no_include")
                        continue
                    }
                    if ("max_output_tokens" in low && "no_limit" !in q) {
                        q.add("no_limit")
                        continue
                    }
                }
                // Key errors stop the whole chain because every model shares the key.
                if (resp.code == 401 || resp.code == 403) {
                    throw LtError(LtError.Kind.KEY, "${resp.code}")
                }
                val err = if (resp.code == 429) LtError(LtError.Kind.QUOTA, "429 $em") else
                    LtError(LtError.Kind.HTTP, "${resp.code} $em")
                Log.w("Lightning", "responses $model HTTP ${resp.code} ${err.kind}")
                // Keeps whichever error LtErrPick prefers across models, so the final throw
                // reports the most useful failure.
                lastErr = LtErrPick.pick(lastErr, err)
                // unknown model: record the failure and move on to the next model
                val steer = resp.code == 404 || (resp.code == 400 && Pattern.compile("(?i)model_not_found|does not exist").matcher(em).find())
                if (steer) {
                    LtNeg.modelFail(
                        if (url.contains("groq")) "groq" else if (url.contains("openai")) "openai" else "api",
                        model, "HTTP ${resp.code}",
                    )
                    LtUsage.add(
                        "chat",
                        "llm_fallback responses from=$model code=${resp.code}",
                    )
                    try {
                        AssistLog.mark("llm_fallback from=$model why=${resp.code}")
                    } catch (e: Exception) {
                    }
                    break
                } else if (resp.code in setOf(429, 500, 502, 503)) {
                    break
                } else {
                    throw lastErr
                }
            }
        }
        // Reached only when every model was skipped; the empty-chain case cannot get here because
        // the chain is never empty.
        throw lastErr ?: LtError(LtError.Kind.EMPTY)
    }

    fun tools(webSearch: Boolean): JsonArray = JsonArray().apply {
        if (webSearch) add(JsonObject().apply { addProperty("type", "web_search") })
        for (t in LtTools.functions()) {
            add(JsonObject().apply {
                addProperty("type", "function")
                addProperty("name", t["name"].asString)
                addProperty("description", t["description"].asString)
                add("parameters", t.getAsJsonObject("parameters")
                    ?: JsonObject().apply {
                        addProperty("type", "object"); add("properties", JsonObject())
                    })
            })
        }
    }

    private fun result(c: LtCall, result: JsonObject): JsonObject = JsonObject().apply {
        run {
            addProperty("type", "function_call_output")
            // Falls back to the tool name when the provider sent no call_id.
            addProperty("call_id", c.id ?: c.name)
            addProperty("output", result.toString())
        }
    }
}
