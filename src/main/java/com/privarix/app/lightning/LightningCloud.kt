package com.privarix.app.lightning

import com.bralavan.screenreader.service.ServiceUtils
import com.google.gson.JsonObject

/** Builds an OpenAI-compatible brain on Groq's endpoint, with per-model browser search and voice extras. */
fun groqBrain(
    models: () -> List<String>,
    key: () -> String,
    system: () -> String,
    exec: suspend (LtCall) -> JsonObject,
    confirm: suspend (LtCall) -> Boolean,
    http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    sleep: (Long) -> Unit = { Thread.sleep(it) },
    timeoutMs: Long = 20000L,
): LtOpenAiBrain = LtOpenAiBrain(
    base = { LtProviders.Provider.GROQ.base!! },
    models = models,
    key = key,
    system = system,
    exec = exec,
    confirm = confirm,
    http = http,
    maxTokens = 400,
    searchTool = { m ->
        if (LtProviders.groqSearch(m)) ServiceUtils.jsonOf("type", "browser_search") else null
    },
    extra = { m -> LtProviders.groqVoiceExtras(m) },
    sleep = sleep,
    maxWaitMs = timeoutMs,
)
