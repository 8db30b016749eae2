/*
 * Keeps a small in-memory set of personal facts (name, preferred laugh sound, hobby) pulled from
 * user text by regex and turns them into a prompt line. extract only parses text, and remember
 * merges its result into the store and then calls the persist hook. snapshot and load let a caller
 * save and restore the store. The on flag decides whether remember, laughOr and prompt do
 * anything.
 */
package com.privarix.app.lightning

import java.util.concurrent.ConcurrentHashMap

object LtMemory {
    @Volatile
    var on = false

    @Volatile
    var persist: (() -> Unit)? = null

    /**
     * Holds at most MAX entries, each value cut to MAX_VAL characters; the keys from extract are
     * "name", "laugh" and "hobby", while load can bring in any keys.
     */
    private val store = ConcurrentHashMap<String, String>()
    private const val MAX = 8
    private const val MAX_VAL = 40

    private val CALL_ME = Regex(
        """(?i)(?:اسمي|ناديني|قول لي|call me|my name is|i'?m)\s+([\p{L}]{2,20})"""
    )

    private val LIKE_LAUGH = Regex(
        """(?i)(?:احب|أسوي|أحب|i (?:like|prefer|want))\s+(?:صوت\s+)?(?:الضحك|الضحكه|laugh|rimshot|ba-?dum|جمهور)"""
    )

    private val HOBBY = Regex(
        """(?i)(?:هوايتي|احبك|أحب|i (?:love|like|enjoy))\s+([\p{L} ]{2,30})"""
    )

    /**
     * Returns a copy, so callers can iterate or save it while remember keeps writing.
     */
    fun snapshot(): Map<String, String> = LinkedHashMap(store)

    fun load(m: Map<String, String>) {
        store.clear()
        // Takes only the first MAX entries in the given map's order and skips any with a blank key
        // or value.
        m.entries.take(MAX).forEach { (k, v) ->
            if (!k.isBlank() && !v.isBlank()) store[k] = v.take(MAX_VAL)
        }
    }

    fun clear() {
        store.clear()
    }

    fun extract(t: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // For example, "call me Sam" captures "Sam"; the pattern allows only 2–20 letters, so
        // spaces or digits end the name.
        CALL_ME.find(t)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.length in 2..20 }?.let { out["name"] = it.take(MAX_VAL) }
        if (LIKE_LAUGH.containsMatchIn(t)) {
            val tl = t.lowercase()
            out["laugh"] = when {
                tl.contains("rimshot") || tl.contains("ba-dum") || tl.contains("badum") -> "rimshot"
                tl.contains("جمهور") || tl.contains("crowd") -> "crowd_laugh"
                else -> "laugh"
            }
        }
        // A hobby is recorded only when no name matched in the same text.
        HOBBY.find(t)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.length in 2..30 && !it.contains("نكت") }
            ?.let { if (!out.containsKey("name")) out["hobby"] = it.take(MAX_VAL) }
        return out
    }

    fun remember(t: String) {
        if (!on || t.isBlank()) return
        var dirty = false
        for ((k, v) in extract(t)) {
            if (store[k] != v) {
                store[k] = v
                dirty = true
            }
            // ConcurrentHashMap has no insertion order, so this evicts whichever key the map
            // iterates first, not the oldest.
            while (store.size > MAX) store.keys.firstOrNull()?.let { store.remove(it) }
        }
        // Runs persist only when a value actually changed, and ignores any exception it throws.
        if (dirty) try { persist?.invoke() } catch (_: Exception) {}
    }

    fun preferredLaugh(): String? = store["laugh"]

    fun laughOr(defaultId: String): String {
        if (!on) return defaultId
        return preferredLaugh() ?: defaultId
    }

    /**
     * Returns "" when memory is off or none of the three known keys is set.
     */
    fun prompt(): String {
        if (!on || store.isEmpty()) return ""
        val parts = mutableListOf<String>()
        store["name"]?.let { parts += "call him $it" }
        store["laugh"]?.let { parts += "he prefers $it after jokes" }
        store["hobby"]?.let { parts += "he likes $it" }
        if (parts.isEmpty()) return ""
        return "- PERSONAL MEMORY (silent; never read aloud): ${parts.joinToString("; ")}. " +
            "Use naturally when it fits; never invent more."
    }
}
