/*
 * Answers user text through an OpenAI-style chat completions API, keeping a bounded message
 * history and looping between model replies and tool execution. answer() trims history by whole
 * turns, may try a one-shot request carrying a provider search tool, then hands off to runTurn,
 * which calls post until the model stops requesting tools or the round limit is hit. post walks
 * the configured models and builds each body from per-model quirk flags, which it adjusts after
 * error replies. It retries on rate limits and oversized prompts before moving to the next model.
 * History, turn offsets and quirks persist across calls, and clear() resets only the first two.
 */
package com.privarix.app.lightning

import android.util.Log
import com.privarix.app.roles.assist.AssistLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Chat over any OpenAI-compatible chat completions endpoint: keeps a short
 * turn history, runs confirmed tool calls, remembers per-model request quirks
 * learned from 4xx replies, fits oversized prompts and falls back across the
 * configured models.
 */
class LtOpenAiBrain(
    private val base: () -> String,
    private val models: () -> List<String>,
    private val key: () -> String?,
    private val system: () -> String,
    /** Executes one tool call, returns the JSON result object for the model. */
    private val exec: suspend (LtCall) -> JsonObject,
    /** Asks the user; true = run. */
    private val confirm: suspend (LtCall) -> Boolean,
    private val http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    /** Send max_completion_tokens instead of max_tokens from the first request. */
    private val newTokenField: Boolean = false,
    private val maxTokens: Int = 1500,
    /** A provider's built-in search tool for a model; null = none. */
    private val searchTool: (String) -> JsonObject? = { _ -> null },
    /** Bare model id -> provider-specific body params. */
    private val extra: (String) -> Map<String, Any?> = { _ -> emptyMap() },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val maxWaitMs: Long = 20_000L,
) : LtChat {
    // Holds user, assistant and tool messages in send order; the system message is never stored
    // and is rebuilt from system() for every request.
    private val history = mutableListOf<JsonObject>()
    // Maps a model id to flags ("mct", "no_tools", "no_extra", "no_limit", "effort_none") that
    // reshape later request bodies; clear() leaves it intact.
    private val quirks = mutableMapOf<String, MutableSet<String>>()
    // History index where each user turn begins, ascending; after trimming, entry 0 is 0, so entry
    // 1 is the message count of the oldest turn. Example: [0, 5, 9] drops 5 messages and becomes
    // [0, 4].
    private val turnStarts = mutableListOf<Int>()
    // Set to the model that served the latest reply, which after fallback may not be the first
    // configured model.
    override var lastModel: String = ""
        private set

    private fun msg(role: String, content: String) = JsonObject().apply {
        addProperty("role", role)
        addProperty("content", content)
    }

    private fun toolMsg(call: LtCall, result: JsonObject) = JsonObject().also { o ->
        o.addProperty("role", "tool")
        // Falls back to the tool name when the model's call carried no id.
        o.addProperty("tool_call_id", call.id ?: call.name)
        // The result object is sent as its JSON text because message content is a string.
        o.addProperty("content", result.toString())
    }

    override suspend fun answer(
        userText: String,
        search: Boolean,
        fallback: String
    ): LtAnswer {
        // Drop the oldest turn until there is room for a new one.
        while (turnStarts.size >= maxTurns) {
            // Removes the oldest turn as one block, so an assistant tool_calls message is never
            // separated from its tool replies; with maxTurns 8 this runs while 8 or more turns are
            // recorded.
            val drop = turnStarts[1]
            repeat(drop) { history.removeAt(0) }
            turnStarts.removeAt(0)
            // Rebases the remaining offsets so they still point at their turn starts after the
            // removal.
            for (i in turnStarts.indices) turnStarts[i] -= drop
        }
        // The start offset is recorded before the user message is added, so it points at that
        // message.
        turnStarts .add(history.size)
        history.add(msg("user", userText))

        if (search) {
            val m0 = models().firstOrNull()
            // Search goes through the provider's own search tool when the first
            // model has one.
            val probably = m0?.let { searchTool(it) }
            // Only the first model is checked for a search tool; inside post, later models without
            // one receive a request with no tools at all.
            if (probably != null) {
                try {
                    val messages = JsonArray().apply {
                        add(msg("system", system()))
                        history.forEach { add(it) }
                    }
                    val (choice, model) = post(messages, tools = false, searchTool = true)
                    val text = choice["content"]?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    // A blank reply adds nothing to history, and control falls through to runTurn,
                    // which resends the same history ending in this user message.
                    if (text.isNotBlank()) {
                        lastModel = model
                        history.add(msg("assistant", text))
                        // Collects url and title from executed_tools[].search_results.results,
                        // uses the url as title when it is missing or blank, dedupes by uri and
                        // keeps at most three.
                        val sources = choice.getAsJsonArray("executed_tools")
                            ?.flatMap { et ->
                                et.asJsonObject.getAsJsonObject("search_results")
                                    ?.getAsJsonArray("results")
                                    ?.mapNotNull { r ->
                                        val o = r.asJsonObject
                                        o["url"]?.asString?.let {
                                            LtSource(o["title"]?.asString?.ifBlank { it } ?: it, it)
                                        }
                                    } ?: emptyList()
                            }
                            ?.distinctBy { it.uri }?.take(3) ?: emptyList()
                        return LtAnswer(LtText.speakable(text), sources, model, true)
                    }
                } catch (e: LtError) {
                    // Only a missing or bad key is surfaced; anything else falls
                    // through to plain chat.
                    if (e.kind == LtError.Kind.KEY || e.kind == LtError.Kind.NO_KEY) throw e
                }
            }
        }

        // Tools are offered on the first round when search was asked, whether the search path
        // failed or was absent, or when LtVoiceFast.needsTools matches the text.
        return runTurn(
            fallback = fallback,
            initialAllowTools = search || LtVoiceFast.needsTools(userText)
        )
    }

    private suspend fun runTurn(
        fallback: String,
        initialAllowTools: Boolean
    ): LtAnswer {
        var rounds = 0
        while (true) {
            // Later rounds always offer tools, because the model is then answering tool results.
            val roundAllowTools = initialAllowTools || rounds > 0
            val messages = JsonArray().apply {
                add(msg("system", system()))
                history.forEach { add(it) }
            }
            val (choice, model) = post(messages, tools = roundAllowTools, searchTool = false)
            lastModel = model
            val text = choice["content"]?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
            // Entries without a function object are dropped, and unparseable arguments become an
            // empty object instead of failing the turn.
            val calls = choice["tool_calls"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
                val o = el.asJsonObject
                val fn = o.getAsJsonObject("function") ?: return@mapNotNull null
                val args = try {
                    JsonParser.parseString(fn["arguments"]?.asString ?: "{}").asJsonObject
                } catch (e: Exception) {
                    JsonObject()
                }
                LtCall(fn["name"].asString, args, o["id"]?.asString)
            } ?: emptyList()

            // The raw tool_calls array is kept on the assistant message so the tool messages that
            // follow have calls to answer; content is an empty string when the model only called
            // tools.
            history.add(
                JsonObject().apply {
                    addProperty("role", "assistant")
                    addProperty("content", text)
                    choice["tool_calls"]?.takeIf { !it.isJsonNull }?.let { add("tool_calls", it) }
                }
            )
            // With maxRounds 4 there are at most five requests: rounds 0 to 3 run tools, and on
            // the request seen with rounds at 4 any new calls get a skipped reply so every call
            // stays paired.
            if (calls.isEmpty() || rounds >= maxRounds) {
                calls.forEach { history.add(toolMsg(it, Lt.fail("Skipped: the tool round limit was reached."))) }
                // A blank final reply becomes "…" so the answer is never empty.
                return LtAnswer(text.ifBlank { "…" }, emptyList(), model)
            }
            rounds++
            calls.forEachIndexed { i, call ->
                if (!confirm(call)) {
                    // The refused call and every call after it get a failure reply; earlier calls
                    // in the batch already ran and keep their results. Example: with three calls
                    // and a refusal on the second, the first ran, the second is "said no" and the
                    // third is "cancelled".
                    calls.drop(i).forEach { c ->
                        history.add(toolMsg(
                            c,
                            Lt.fail(
                                if (c === call) "The user said no. Nothing was done."
                                else "Skipped: the user cancelled."
                            )
                        ))
                    }
                    // Stores the fallback as the assistant reply so the next turn sees a completed
                    // exchange.
                    history.add(msg("assistant", fallback))
                    return LtAnswer(fallback, emptyList(), model)
                }
                val r = try {
                    exec(call)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Lt.fail(e.javaClass.simpleName)
                }
                history.add(toolMsg(call, r))
            }
        }
    }

    override fun clear() {
        history.clear()
        turnStarts.clear()
    }

    /** Sends one chat completion, trying each model in turn. Quirks learned
     *  from 4xx replies are remembered per model for later calls. Returns the
     *  first choice's message and the model that served it. */
    fun post(messages: JsonArray, tools: Boolean, searchTool: Boolean = false): Pair<JsonObject, String> {
        val apiKey = key()
        if (apiKey.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        val cleanBase = base().trim().trimEnd('/')
        if (!LtProviders.urlOk(cleanBase)) throw LtError(LtError.Kind.HTTP, "URL")
        // An empty model list still makes one attempt with an empty model id.
        val pool = models().ifEmpty { listOf("") }
        // Keeps the error chosen by LtErrPick across models; it is thrown when no model succeeds.
        var first: LtError? = null

        for (model in pool) {
            // A model seen for the first time starts with "mct" when newTokenField is set.
            val q = quirks.getOrPut(model) {
                if (newTokenField) mutableSetOf("mct") else mutableSetOf()
            }
            // LtNeg is asked only when tools are wanted and not already dropped; a hit flags the
            // model so tools stay off for this and later calls.
            if (tools && "no_tools" !in q && LtNeg.noTools(cleanBase, model, apiKey)) {
                q.add("no_tools")
                LtUsage.add("chat", "$model: tools skipped (cached 413)")
            }
            val t0 = System.currentTimeMillis()
            // For Groq, fit the prompt up front instead of learning the limit
            // through a 413.
            var promptCap = if (cleanBase.contains("groq")) 14_000 else 0
            var body = if (promptCap > 0) LtFit.fit(messages, promptCap) else messages
            // Wait time and retry count are per model and start fresh for the next one.
            var waited = 0L
            var shrinks = 0

            while (true) {
                // Search requests take the provider's built-in tool.
                val svcTool = if (searchTool) this.searchTool(model) else null
                val payload = JsonObject().apply {
                    addProperty("model", model)
                    add("messages", body)
                    if (svcTool != null) {
                        add("tools", JsonArray().apply { add(svcTool) })
                    } else if (tools && "no_tools" !in q) {
                        add("tools", LtTools.openAiTools())
                        addProperty("tool_choice", "auto")
                    }
                    // "effort_none" replaces the extra params entirely and "no_extra" omits them;
                    // booleans and numbers keep JSON types, and anything else is sent as its
                    // string form.
                    if ("effort_none" in q) addProperty("reasoning_effort", "none")
                    else if ("no_extra" !in q) extra(model).forEach { (k, v) ->
                        when (v) {
                            is Boolean -> addProperty(k, v)
                            is Number -> addProperty(k, v.toLong())
                            else -> addProperty(k, v.toString())
                        }
                    }
                    // The limit is the smaller of maxTokens and the voice token budget, e.g. 1500
                    // and 800 send 800; "mct" picks the field name and "no_limit" omits it.
                    if ("no_limit" !in q) addProperty(
                        if ("mct" in q) "max_completion_tokens" else "max_tokens",
                        min(maxTokens, LtVoiceFast.getTokenBudget())
                    )
                    if (LtStream.on && svcTool == null) addProperty("stream", true)
                }.toString()

                // Stream when enabled, except on the search tool path.
                val r = if (LtStream.on && svcTool == null) LtStream.post(
                    LtStream.Kind.CHAT, "$cleanBase/chat/completions",
                    mapOf("Content-Type" to "application/json; charset=utf-8",
                        "Authorization" to "Bearer $apiKey"), payload)
                else http("$cleanBase/chat/completions", "POST",
                    mapOf("Content-Type" to "application/json; charset=utf-8",
                        "Authorization" to "Bearer $apiKey"), payload)
                // A 429 is retried only when a retry delay can be read and fits in the budget:
                // with maxWaitMs 20000 and a 5000 ms delay, the request sleeps 5250 ms and counts
                // that as waited. A null delay falls through to error handling.
                if (r.code == 429 && waited < maxWaitMs) {
                    val wait = LtProviders.retryAfterMs(r.body)
                    if (wait != null && wait + waited <= maxWaitMs) {
                        waited += wait + 250; sleep(wait + 250); continue
                    }
                }
                // The first 413 while tools are sent drops the tools, both in the quirks and
                // through LtNeg.markNoTools, and retries with the same prompt.
                if (r.code == 413 && tools && "no_tools" !in q) {
                    if (shrinks++ < 3) {
                        q.add("no_tools")
                        LtNeg.markNoTools(cleanBase, model, apiKey)
                        Log.w("Lightning", "chat $model 413: tools dropped")
                        LtUsage.add(
                            "chat",
                            "$model 413 token limit: tools dropped (${System.currentTimeMillis() - t0} ms, remembered)"
                        )
                        continue
                    }
                }
                // Too large: cut the PROMPT — the budget/tools stay whole.
                if ((r.code == 413 || (r.code == 400 && LtFit.tooLong(LtHttp.errorMessage(r.body))))
                    && (promptCap == 0 || promptCap > 3_000)
                ) {
                    // Halves the cap down to a floor of 3000: unfitted goes to 14000, then 7000,
                    // 3500 and 3000, and once the cap reaches 3000 the condition fails. shrinks is
                    // shared with the other retry paths, so all retries of any kind together stay
                    // bounded.
                    if (shrinks++ < 4) {
                        val cap = if (promptCap == 0) 14_000 else maxOf(3_000, promptCap / 2)
                        body = LtFit.fit(messages, cap.also { promptCap = it })
                        LtUsage.add("chat", "$model ${r.code} too large: prompt cut to ${LtFit.chars(body)} chars, again")
                        continue
                    }
                }
                if (r.code == 400 && shrinks++ < 3) {
                    // Earlier branches win, so one reply changes at most one flag. Example:
                    // "max_tokens" rejected without "mct" switches to max_completion_tokens; the
                    // same message with "mct" already set drops the limit via "no_limit".
                    val m = LtHttp.errorMessage(r.body).lowercase()
                    // A 400 to a search call flips no quirk; the caller falls back
                    // to plain chat.
                    if (svcTool != null) throw LtError(LtError.Kind.HTTP, "400 search")
                    // q.add returns false when the flag is already present, so fixed is true only
                    // when something actually changed.
                    val fixed = when {
                        (m.contains("tool calling") || (m.contains("tools") && m.contains("not supported")))
                            && tools && "no_tools" !in q -> q.add("no_tools")
                        m.contains("reasoning_effort") && extra(model).isNotEmpty()
                            && "no_extra" !in q && "effort_none" !in q ->
                            q.add("no_extra")
                        m.contains("include_reasoning") && "no_extra" !in q -> q.add("no_extra")
                        m.contains("max_tokens") && "mct" !in q -> q.add("mct")
                        m.contains("max_completion_tokens") && "mct" in q ->
                            true.also { q.remove("mct") }
                        (m.contains("max_tokens") || m.contains("max_completion_tokens"))
                            && "no_limit" !in q -> q.add("no_limit")
                        m.contains("reasoning_effort") && "effort_none" !in q
                            && m.contains("function tools") ->
                            q.add("effort_none")
                        // reasoning_effort "none" rejected: stop forcing it,
                        // omit the field and retry.
                        m.contains("reasoning_effort") && "effort_none" in q ->
                            true.also { q.remove("effort_none") }
                        else -> false
                    }
                    // An unchanged request is not resent; the 400 goes on to generic error
                    // handling.
                    if (fixed) continue
                }
                // Bad JSON or a missing choices or message raises EMPTY, which leaves the model
                // loop instead of trying the next model.
                if (r.code in 200..299) {
                    val msgJson = try {
                        JsonParser.parseString(r.body).asJsonObject
                            .getAsJsonArray("choices")
                            ?.firstOrNull()?.asJsonObject?.getAsJsonObject("message")
                    } catch (e: Exception) {
                        null
                    } ?: throw LtError(LtError.Kind.EMPTY)
                    val pv = when {
                        cleanBase.contains("groq") -> "groq"
                        cleanBase.contains("openai") -> "openai"
                        else -> try {
                            cleanBase.substringAfter("://").substringBefore('/')
                        } catch (e: Exception) {
                            "api"
                        }
                    }
                    LtNeg.modelOk(pv, model)
                    // Record the model that actually served this turn.
                    try {
                        // Logging failures are swallowed so they cannot fail a reply that already
                        // succeeded.
                        AssistLog.mark("llm_model=$model")
                    } catch (ignored: Exception) {
                    }
                    return msgJson to model
                }
                val m = LtHttp.errorMessage(r.body)
                LtUsage.add("chat", "$model HTTP ${r.code} in ${System.currentTimeMillis() - t0} ms: ${m.take(120)}")
                // A real auth failure comes straight back.
                if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, r.code.toString())
                // 429 maps to QUOTA and every other code to HTTP, both carrying the provider's
                // error message.
                val e = if (r.code == 429) LtError(LtError.Kind.QUOTA, "429 $m") else LtError(LtError.Kind.HTTP, "${r.code} $m")
                Log.w("Lightning", "chat $model HTTP ${r.code} ${e.kind}")
                first = LtErrPick.pick(first, e)
                // Per-model fallback: a missing model (404, or a 400 that names
                // the model) is reported and the next model is tried; any error
                // outside the transient set is thrown.
                val modelBad = r.code == 404 || (r.code == 400 && Regex(
                    "(?i)model_not_found|does not exist|invalid.?model|unknown.?model").containsMatchIn(m))
                // A missing model is recorded through LtNeg.modelFail and the next model is tried;
                // 413, 429, 500, 502 and 503 also move on, while any other code throws the kept
                // error at once.
                if (modelBad) {
                    val prov = when {
                        cleanBase.contains("groq") -> "groq"
                        cleanBase.contains("openai") -> "openai"
                        else -> try {
                            cleanBase.substringAfter("://").substringBefore('/')
                        } catch (ig: Exception) { "api" }
                    }
                    LtNeg.modelFail(prov, model, "HTTP ${r.code}")
                    try {
                        AssistLog.mark("llm_fallback from=$model why=${r.code}")
                    } catch (ig: Exception) { }
                    LtUsage.add("chat", "llm_fallback from=$model code=${r.code}")
                } else if (r.code !in setOf(413, 429, 500, 502, 503)) {
                    throw first
                }
                // Leaves the retry loop so the next model starts with fresh wait, retry count and
                // prompt fit.
                break
            }
        }
        // Every model failed; EMPTY is used only if no error was ever recorded.
        throw first ?: LtError(LtError.Kind.EMPTY)
    }

}
