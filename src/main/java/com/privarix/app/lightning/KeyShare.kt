/*
 * Names the KeySlots entries behind each provider's keys and picks which one a feature uses. Every
 * slot name grows from the provider's shared slot: adding the feature id gives the override slot,
 * and adding "_bk" gives the backup slot. key() looks at the override first and then the shared
 * slot, counting blank values as absent, so clearing an override falls back to the shared key;
 * clearShared copies the shared value to the backup before removing it.
 */
package com.privarix.app.lightning

import com.privarix.app.ai.KeyText

/**
 * API keys shared between the assistant's features: one key per provider (its shared slot) serves
 * every feature of that provider, and a feature may have its own key (an override slot) that wins
 * over the shared one. Values live in [KeySlots], which encrypts them.
 */
object KeyShare {

    /** What a key is used for. */
    enum class Feature(val id: String) {
        CHAT("chat"),
        ASSISTANT("assistant"),
        TTS("tts"),
        STT("stt"),
    }

    /** A key's provider, its shared slot and the features its key serves. */
    enum class KeyProvider(val id: String, val brand: String, val slot: String, val features: List<Feature>) {
        /**
         * The slot strings are the stored names of saved keys, so changing one leaves keys already
         * saved under it unread; e.g. Gemini's STT override lives in key_gemini_stt.
         */
        GEMINI("gemini", "Gemini", "key_gemini", listOf(Feature.CHAT, Feature.ASSISTANT, Feature.TTS, Feature.STT)),
        OPENAI("openai", "OpenAI", "key_openai", listOf(Feature.CHAT, Feature.ASSISTANT)),
        GROQ("groq", "Groq", "key_groq", listOf(Feature.CHAT, Feature.ASSISTANT, Feature.STT)),
        ELEVEN("eleven", "ElevenLabs", "key_eleven", listOf(Feature.TTS)),
        CARTESIA("cartesia", "Cartesia", "key_cartesia", listOf(Feature.TTS)),
    }

    /** The key screens' name for a provider. */
    typealias Provider = KeyProvider

    /** Slots of engines that were removed, with their brand: their keys can still be read back. */
    val REMOVED: List<Pair<String, String>> = listOf("tk_hume" to "Hume")

    /** The key provider of a chat provider. */
    fun ofLt(p: LtProviders.Provider): KeyProvider = when (p) {
        // The when covers each chat provider, so adding one without a key provider here stops the
        // build.
        LtProviders.Provider.GEMINI -> KeyProvider.GEMINI
        LtProviders.Provider.OPENAI -> KeyProvider.OPENAI
        LtProviders.Provider.GROQ -> KeyProvider.GROQ
    }

    /** The slot of a feature's own key. */
    fun overrideSlot(p: KeyProvider, f: Feature): String = p.slot + "_" + f.id

    /** The slot that keeps the last cleared shared key. */
    fun backupSlot(p: KeyProvider): String = p.slot + "_bk"

    /** A pasted key, cleaned of wrapping text and junk; null provider cleans generically. */
    fun cleanFor(p: KeyProvider?, v: String): String = KeyText.clean(v)

    /** The key a feature uses: its own key when set, else the provider's shared key. */
    fun key(slots: KeySlots, p: KeyProvider, f: Feature): String? =
        slots[overrideSlot(p, f)]?.takeIf { it.isNotBlank() }
            ?: slots[p.slot]?.takeIf { it.isNotBlank() }

    /**
     * Only the override goes; the shared key is untouched and nothing is backed up.
     */
    fun clearOverride(slots: KeySlots, p: KeyProvider, f: Feature) {
        slots.remove(overrideSlot(p, f))
    }

    /** Clears the shared key, keeping its last value in the backup slot. */
    fun clearShared(slots: KeySlots, p: KeyProvider) {
        // With no shared key the backup is left as it was, so clearing twice keeps the last real
        // value.
        slots[p.slot]?.let { slots.put(backupSlot(p), it) }
        slots.remove(p.slot)
    }
}
