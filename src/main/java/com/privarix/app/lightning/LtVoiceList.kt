/*
 * Pulls an engine id and a number out of a spoken voice-list command. lastList holds the most
 * recent listing for other callers to read. Aliases are localized lazily, on first use.
 */
package com.privarix.app.lightning

object LtVoiceList {
    @Volatile var lastList: List<Pair<String, LtVoiceOpt>> = emptyList()

    private val ALIASES by lazy {
        listOf("gemini", "cartesia", "eleven", "phone",
            "espeak", "sherpa").associateBy(
            { it }, { localize("" + it).split(*charArrayOf()) })
    }
    fun engineIn(spoken: String): String? {
        val t = spoken.lowercase()
        ALIASES.entries.firstOrNull { (_, hs) -> hs.any { t.contains(it) } }
            ?.let { return it.key }
        LtTts.ENGINES.firstOrNull { t.contains(it.brand.lowercase()) }
            ?.let { return it.id }
        val other = localize("ve_other")
        return other.split(*charArrayOf()).firstOrNull { t.contains(it) }?.let { "" + it }
    }
    fun numberIn(spoken: String): Int? {
        // Every digit becomes its numeric value, so Arabic-Indic digits read as ASCII. Spaces are
        // kept and other characters dropped, so "voice 12" gives 12, "a1b2" gives 12 and
        // digit-free text gives null.
        val t = spoken.map { c -> if (c.isDigit()) Character.getNumericValue(c).toString() else if (c == ' ') " " else "" }
            .joinToString("").trim()
        return t.split(" ").firstOrNull { it.isNotBlank() }?.toIntOrNull()
    }
}
