/*
 * Sorts an utterance with regexes into search, action and detail cues, picks a fast model for each
 * provider, orders Gemini model chains lite-first and shortens spoken replies. The shared volatile
 * simple flag picks the token budget, so whoever sets it changes every later getTokenBudget call.
 */
package com.privarix.app.lightning

object LtVoiceFast {
    const val ENDPOINT_EARLY_MS = 900L
    const val SPEC_STABLE_MS = 700L
    const val GEM_ALT_POOL = "gemini-3.1-flash-lite"
    @Volatile var simple = false

    private val SEARCH = Regex("(?i)\\b(news|today|tonight|latest|current|now|weather|forecast|price|prices|score|match|who won|stock|exchange rate|this week|yesterday|tomorrow|election|search|google)\\b|\u0627\u062e\u0628\u0627\u0631|\u062e\u0628\u0631|\u0627\u0644\u0627\u0646|\u0637\u0642\u0633|\u0627\u0644\u062c\u0648|\u0633\u0639\u0631|\u0627\u0633\u0639\u0627\u0631|\u0646\u062a\u064a\u062c\u0647|\u0645\u0628\u0627\u0631\u0627\u0647|\u0645\u0646 \u0641\u0627\u0632|\u0628\u0643\u0631\u0647|\u0627\u0645\u0633|\u0627\u0628\u062d\u062b|\u062c\u0648\u062c\u0644|\u0627\u0646\u062a\u062e\u0627\u0628\u0627\u062a|\u0627\u0644\u0628\u0648\u0631\u0635\u0647|\u0622\u062e\u0631|\u0627\u062e\u0631 \u0627\u0644")
    private val ACTION = Regex("(?i)\\b(open|call|text|send|set|turn|play|pause|stop|navigate|remind|alarm|volume|wifi|bluetooth|install|uninstall|delete|screenshot)\\b|\u0627\u0641\u062a\u062d|\u0627\u062a\u0635\u0644\u064a|\u0627\u062a\u0635\u0644|\u0627\u0631\u0633\u0627\u0644|\u0623\u0631\u0633\u0644|\u0634\u063a\u0644|\u0648\u0642\u0641|\u0643\u062a\u0645|\u0630\u0643\u0631\u0646\u064a|\u0645\u0646\u0628\u0647|\u0636\u0628\u0637|\u062a\u0634\u063a\u064a\u0644|\u0627\u064a\u0642\u0627\u0641|\u0627\u0645\u0633\u062d|\u062d\u0630\u0641|\u062b\u0628\u062a|\u0627\u0628\u062d\u062b")
    private val DETAIL = Regex("(?i)\\b(detail|explain|story|list|more|tell me more)\\b|\u0641\u0635\u0651\u0644|\u0641\u0635\u0644|\u0627\u0634\u0631\u062d|\u0627\u0634\u0631\u062d\u064a|\u0642\u0635\u0629|\u0639\u062f\u062f|\u0627\u0630\u0643\u0631|\u0628\u0627\u0644\u062a\u0641\u0635\u064a\u0644|\u0637\u0648\u0644")

    fun needsSearch(t: String) = SEARCH.containsMatchIn(LtSfx.Cues.norm(t))
    fun needsTools(t: String) = needsSearch(t) ||
        ACTION.containsMatchIn(LtSfx.Cues.norm(t))
    /**
     * True only when neither a SEARCH nor an ACTION cue matches the normalized text.
     */
    fun isSimpleChat(t: String) = !needsTools(t)

    // Any "lite" model counts as fast, except the gemini-2.* ones.
    fun fastLite(model: String) =
        model.contains("lite") && !model.startsWith("gemini-2.")

     fun model(p: LtProviders.Provider) = when (p) {
                LtProviders.Provider.GEMINI ->
                    "gemini-flash-lite-latest"
                LtProviders.Provider.OPENAI -> ""
                // Falls back to an empty string when LtNeg.preferredModel gives null.
                LtProviders.Provider.GROQ -> LtNeg.preferredModel("") ?: ""
            }

    /**
     * Gives 90 tokens while simple is set and 400 otherwise. Because simple is volatile, a write
     * from another thread is seen by the next call.
     */
    fun getTokenBudget() = if (simple) 90 else 400
    /** Gemini fast chat: lite models first, then [GEM_ALT_POOL] unless listed or skipped, then the rest. */
    fun geminiVoiceOrder(
        chain: List<String>,
        skip: (String) -> Boolean = { LtNeg.modelSkip("gemini", it) }
    ): List<String> {
        // For ["gemini-2.0-flash-lite", "gemini-flash-lite-latest", "gemini-pro"], cheap is
        // [gemini-flash-lite-latest] because the gemini-2 model fails fastLite. GEM_ALT_POOL is
        // added after it when it is not skipped, and the other two follow in their own order.
        // distinct keeps each model at its first position. An empty chain returns early, so
        // GEM_ALT_POOL is never injected alone.
        if (chain.isEmpty()) return chain
        val cheap = chain.filter { fastLite(it) }
        val paid = if (GEM_ALT_POOL in chain || skip(GEM_ALT_POOL))
            emptyList() else listOf(GEM_ALT_POOL)
        val heavy = chain.filter { !fastLite(it) }
        return (cheap + paid + heavy).distinct()
    }

    /** Second Gemini for a hedge: the next lite model after the winner that differs from it. */
    fun geminiHedgeAlt(chain: List<String>, winnerIdx: Int): String? =
        chain.drop(winnerIdx + 1).firstOrNull { fastLite(it) && it != chain[winnerIdx] }

    fun trimVoice(text: String, wantsDetail: Boolean): String {
        // Detail requests and blank text come back only trimmed. Otherwise the first two pieces
        // are joined, and they are cut to 25 parts with trailing commas, Arabic commas, spaces and
        // periods stripped. The first 120 characters serve when that is blank.
        if (wantsDetail || text.isBlank()) return text.trim()
        val words = text.trim().split(Regex("")).filter { it.isNotBlank() }
        val oneThought = words.take(2).joinToString(" ").trim()
        val parts = oneThought.split(Regex(""))
        val short = if (parts.size > 25)
            parts.take(25).joinToString(" ").trimEnd(',', '\u060c', ' ', '.') else oneThought
        return if (short.isBlank()) text.trim().take(120) else short
    }

    fun replyWords(text: String): Int =
        text.trim().split(Regex("")).count { it.isNotBlank() }
    /**
     * Checks both normalized and raw text, so a cue changed by LtSfx.Cues.norm can still match.
     */
    fun wantsDetail(text: String): Boolean = DETAIL.containsMatchIn(LtSfx.Cues.norm(text)) || DETAIL.containsMatchIn(text)
}
