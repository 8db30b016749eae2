/*
 * Builds a flat list of voice options, each engine followed by its voices, and resolves a spoken
 * phrase to one of them. match tries exact alias equality, then the longest alias found inside the
 * phrase, then a fuzzy pick through LtLocal.best.
 */
package com.privarix.app.lightning

import java.util.regex.Pattern

object LtVoiceCatalog {
    private val ENGINE_ALIASES = mapOf(
        "gemini" to listOf("gemini", "gemini tts", localize(""), localize(""),
            localize(""), localize(""), "google"),
        "eleven" to listOf("elevenlabs", "eleven labs", "eleven", localize(""),
            localize(""), localize(""), localize(""), localize("")),
        "cartesia" to listOf("cartesia", "cartesia sonic", "sonic", localize(""),
            localize(""), localize(""), localize("")),
        "phone" to listOf("phone", "phone voice", "phone tts", localize(""),
            localize(""), localize(""), localize(""),
            localize(""), localize(""), "google tts"),
        "espeak" to listOf("espeak", "e speak", "espeak ng", localize(""),
            localize(""), localize(""), "robot"),
        "sherpa" to listOf("kareem", "karim", "piper", localize(""),
            localize(""), "sherpa")
    )
    /**
     * Engine entries have a null voice id, an empty lang and their alias table plus the lowercased
     * brand. Voice entries carry only the lowercased voice name.
     */
    fun all(): List<LtVoiceOpt> = LtTts.ENGINES.flatMap { eng ->
        listOf(LtVoiceOpt(eng.id, null, eng.brand, "",
            (ENGINE_ALIASES[eng.id] ?: emptyList()) +
                eng.brand.lowercase())) +
        eng.voices.map {
            LtVoiceOpt(eng.id, it.id, "${it.name} (${eng.brand})",
                it.lang, listOf(it.name.lowercase()))
        }
    }
    fun match(spoken: String, opts: List<LtVoiceOpt> = all()): LtVoiceOpt? {
        val s = LtSelfParse.norm(spoken)
            .removePrefix(localize("")).trim()
        if (s.isBlank()) return null
        val hs = setOf(s, LtSelfParse.norm(spoken))
        // Returns the first option in list order, so an engine alias wins over a later voice with
        // the same text.
        opts.firstOrNull { o -> o.aliases.any { hs.contains(LtSelfParse.norm(it)) } }?.let { return it }
        val hits = opts.flatMap { o -> o.aliases.map { LtSelfParse.norm(it) to o } }
            .filter { (h, _) -> h.length >= 3 && aliasPattern(h).matcher(s).find() }
        hits.maxByOrNull { it.first.length }?.let { return it.second }
        return LtLocal.best(s,
            opts.flatMap { o -> o.aliases.map { it to o } }, 70) { it.first }?.first?.second
    }
    private fun aliasPattern(h: String) = Pattern.compile("" + Pattern.quote(h) + "")
}
