package com.privarix.app.lightning

import java.util.concurrent.ConcurrentHashMap

/**
 * What the providers' answers taught this process about their models: which endpoint and model
 * refuse tool calls, which model answered last, and which failed lately (skipped for a while).
 */
object LtNeg {
    private const val SKIP_MS = 10 * 60_000L
    private val noTools = ConcurrentHashMap.newKeySet<String>()
    private val failedAt = ConcurrentHashMap<String, Long>()
    private val preferred = ConcurrentHashMap<String, String>()

    // The key itself is not kept, only its hash, so two keys of one endpoint are told apart.
    private fun toolKey(base: String, model: String, apiKey: String) = "$base|$model|${apiKey.hashCode()}"

    fun noTools(base: String, model: String, apiKey: String): Boolean = toolKey(base, model, apiKey) in noTools

    fun markNoTools(base: String, model: String, apiKey: String) { noTools += toolKey(base, model, apiKey) }

    fun modelOk(provider: String, model: String) {
        failedAt.remove("$provider|$model")
        preferred[provider] = model
    }

    fun modelFail(provider: String, model: String, why: String) {
        failedAt["$provider|$model"] = System.currentTimeMillis()
        if (preferred[provider] == model) preferred.remove(provider)
    }

    fun modelSkip(provider: String, model: String): Boolean =
        failedAt["$provider|$model"]?.let { System.currentTimeMillis() - it < SKIP_MS } == true

    fun preferredModel(provider: String): String? = preferred[provider]
}
