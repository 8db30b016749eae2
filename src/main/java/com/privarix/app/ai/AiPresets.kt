package com.privarix.app.ai

import com.privarix.app.R

/**
 * Curated model roster per provider (Gemini · OpenAI · Groq).
 */
object AiPresets {

    /**
     * Each provider's base URL points at an OpenAI-compatible endpoint, so one client shape serves
     * all three. The label is a string resource id, not display text.
     */
    enum class Provider(val id: String, val label: Int, val base: String) {
        GEMINI("gemini", R.string.ai2_provider_gemini,
            "https://generativelanguage.googleapis.com/v1beta/openai"),
        OPENAI("openai", R.string.ai2_provider_openai, "https://api.openai.com/v1"),
        GROQ("groq", R.string.ai2_provider_groq, "https://api.groq.com/openai/v1");

        /**
         * Returns null for a null or unknown id, so callers must choose their own fallback.
         */
        companion object { fun of(id: String?) = entries.firstOrNull { it.id == id } }
    }

    /**
     * The tag is a string resource id for the badge shown next to the model in the picker.
     */
    data class Model(val id: String, val tag: Int)

    // The first entry of each list is the provider's default model.
    val GEMINI_MODELS = listOf(
        Model("gemini-flash-latest", R.string.ai2_tag_recommended),
        Model("gemini-flash-lite-latest", R.string.ai2_tag_fastest),
        Model("gemini-3.5-flash", R.string.ai2_tag_balanced),
        Model("gemini-3.5-flash-lite", R.string.ai2_tag_fast),
        Model("gemini-3.8-flash", R.string.ai2_tag_smart),
        Model("gemini-3.1-flash-lite", R.string.ai2_tag_fast),
        Model("gemini-3-flash-preview", R.string.ai2_tag_preview),
    )

    val OPENAI_MODELS = listOf(
        Model("gpt-6-luna", R.string.ai2_tag_recommended),
        Model("gpt-6.1-sol", R.string.ai2_tag_balanced),
        Model("gpt-6-astra", R.string.ai2_tag_smart),
        Model("gpt-5.6-terra", R.string.ai2_tag_fast),
        Model("gpt-4.1-mini", R.string.ai2_tag_cheap),
        Model("gpt-4o-mini", R.string.ai2_tag_cheap),
    )

    val GROQ_MODELS = listOf(
        Model("openai/gpt-oss-120b", R.string.ai2_tag_recommended),
        Model("openai/gpt-oss-20b", R.string.ai2_tag_fast),
        Model("qwen/qwen3.8-27b", R.string.ai2_tag_fast),
    )

    fun models(p: Provider): List<Model> = when (p) {
        Provider.GEMINI -> GEMINI_MODELS
        Provider.OPENAI -> OPENAI_MODELS
        Provider.GROQ -> GROQ_MODELS
    }

    /**
     * Yields an empty string only if a preset list is ever emptied. Callers get no null.
     */
    fun defaultModel(p: Provider): String = models(p).firstOrNull()?.id.orEmpty()

    /**
     * Model IDs to try in order — the chosen one first, then up to two other presets.
     */
    fun chain(p: Provider, chosen: String): List<String> {
        // Filtering out the chosen id keeps it from taking one of the two fallback slots. The
        // final distinct() still drops duplicate ids within a list.
        val others = models(p).map { it.id }.filter { it != chosen }
        // For example, choosing "gpt-4o-mini" on OpenAI gives [gpt-4o-mini, gpt-6-luna,
        // gpt-6.1-sol]. A custom id not in the presets still goes first.
        return (listOf(chosen) + others.take(2)).distinct()
    }

    /**
     * IDs that are chat/text models worth offering in the model pickers — strips
     * audio / image / video / embedding / TTS / realtime / etc. Result is
     * de-duplicated and sorted.
     */
    fun chatModels(ids: List<String>): List<String> {
        // The pattern is plain substrings matched anywhere, so any id containing "live" or
        // "search" is dropped too.
        val notChat = notChatRegex
        return ids.map { it.removePrefix("models/").trim() }
            .filter { it.isNotEmpty() && !notChat.containsMatchIn(it) }
            .distinct()
            .sorted()
    }

    /**
     * Substring regex for known non-chat ids.
     */
    private val notChatRegex = Regex(
        "embed|tts|audio|image|imagen|veo|live|realtime|transcri|whisper|" +
            "dall-e|moderation|robotics|computer-use|aqa|search|banana|omni|" +
            "learnlm|gemma-3n|sora|babbage|davinci|codex|translate|antigravity|" +
            "lyria|veo|orpheus|guard|allam",
    )

    /** Maps a legacy base URL + model setting to a provider and model. */
    fun migrate(baseUrl: String?, model: String?, preferGemini: Boolean): Pair<Provider, String> {
        val b = baseUrl?.trim()?.trimEnd('/') ?: ""
        val m = model?.trim() ?: ""
        // An empty or GPT-4-class model counts as a legacy default.
        val legacy = m.isEmpty() || m.startsWith("gpt-4")
        // Branch order matters. An empty or OpenAI base with a legacy model moves to Gemini unless
        // preferGemini is set. Only then does the OpenAI branch keep the stored model.
        return when {
            (b.isEmpty() || b == Provider.OPENAI.base) && !preferGemini && legacy ->
                Pair(Provider.GEMINI, defaultModel(Provider.GEMINI))
            (b.isEmpty() || b == Provider.OPENAI.base) ->
                Pair(Provider.OPENAI, if (m.isEmpty()) defaultModel(Provider.OPENAI) else m)
            // The host is matched as a substring, so any path under that host maps here. A model
            // that is not a preset id falls back to the default.
            b.contains("generativelanguage.googleapis.com") ->
                Pair(Provider.GEMINI, m.takeIf { it.startsWith("gemini") && GEMINI_MODELS.any { g -> g.id == it } } ?: defaultModel(Provider.GEMINI))
            // Only preset Groq ids survive. Anything else becomes the Groq default.
            b.contains("api.groq.com") ->
                Pair(Provider.GROQ, m.takeIf { GROQ_MODELS.any { g -> g.id == it } } ?: defaultModel(Provider.GROQ))
            else -> Pair(Provider.GEMINI, defaultModel(Provider.GEMINI))
        }
    }
}
