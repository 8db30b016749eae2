/*
 * Handles the assistant's self-configuration tool calls: choosing and previewing speech voices,
 * switching the cloud model provider and model, picking the edition, and changing individual
 * settings. exec routes each call by name to one private handler, and every handler returns a
 * JsonObject built by Lt.ok or Lt.fail. Replies are localized through keys with a ".ar" or ".en"
 * suffix, chosen by the arabic flag at the moment of the call. Voice handlers share
 * LtVoiceList.lastList: engineVoices fills it with a numbered list, and setVoice consumes it when
 * the user answers with a number. Previews and listVoices really speak, bracketing playback with
 * the speaking callback.
 */
package com.privarix.app.lightning

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * The assistant rearranging itself: its speech engine, voice, cloud brain,
 * edition.
 */
class LtSelf(
    private val c: Context,
    private val s: LightningSettings,
    private val voice: LightningVoice,
    private val arabic: () -> Boolean,
    private val speaking: (Boolean) -> Unit,
) {

    /**
     * Returns null for any call name outside this set, so the call is left unhandled here.
     */
    suspend fun exec(call: LtCall): JsonObject? = when (call.name) {
        "set_voice" -> setVoice(call.str("name"))
        "list_voices" -> {
            val engine = call.str("engine")
            // With an engine given, only that engine's catalog is listed and nothing is spoken;
            // without one, listVoices plays a sample on every usable engine.
            if (!engine.isNullOrBlank()) engineVoices(engine) else listVoices()
        }
        "preview_voice" -> preview(call.str("name"))
        "set_model" -> setModel(call.str("provider"), call.str("model"))
        "list_models" -> listModels(call.str("provider"))
        "set_edition" -> setEdition(call.str("edition"))
        "set_assistant_setting" -> setSetting(call.str("setting"), call.str("value"))
        "get_assistant_settings" -> Lt.ok(summary())
        else -> null
    }

    private fun setSetting(setting: String, value: String): JsonObject = when (setting) {
        "speech_recognition" -> {
            // Only "groq" needs a key; any other value is stored as it is, without validation.
            if (value == "groq" && !s.hasSttKey())
                Lt.fail(localize("s105"))
            else {
                s.stt = value
                Lt.ok(localize("s106", value))
            }
        }
        "slow_fallback" -> when (value) {
            "cartesia" -> if (s.hasShared(KeyShare.KeyProvider.CARTESIA)) {
                s.slowSwitch = "cartesia"
                Lt.ok(localize("s102"))
            } else Lt.fail(localize("s101"))
            "phone" -> { s.slowSwitch = "phone"; Lt.ok(localize("s103")) }
            else -> { s.slowSwitch = ""; Lt.ok(localize("s104")) }
        }
        "via_reader" -> {
            // Any value other than "off" turns reading on.
            s.viaReader = value != "off"
            Lt.ok(if (s.viaReader) localize("s99") else localize("s100"))
        }
        "speech_rate" -> {
            // Speed is stored per resolved engine, so changing the rate affects only the engine
            // currently in use.
            val engine = LtVoicePlan.resolve(s.voice, s.edition, s.hasEleven)
            var speed = s.ttsSpeed(engine)
            // "slower" and "faster" step by 0.15 from the stored speed, and a number replaces it
            // outright; unparseable text leaves the speed unchanged. For example, 0.6 then
            // "slower" gives 0.45, which is clamped to 0.5 below.
            when (value) {
                "slower" -> speed -= 0.15f
                "normal" -> speed = 1f
                "faster" -> speed += 0.15f
                else -> value.toFloatOrNull()?.let { speed = it }
            }
            // The clamp also bounds explicit numbers, so "3" becomes 2.0.
            speed = speed.coerceIn(0.5f, 2.0f)
            s.setTtsSpeed(engine, speed)
            // eSpeak keeps its own rate on a 165 base: a speed of 1.15 gives 189.75, truncated to
            // 189.
            if (engine == "espeak") s.espeakRate = (165 * speed).toInt()
            if (engine == "eleven") s.speed = speed
            // Locale.US keeps a dot as the decimal separator even when the device uses an Arabic
            // locale.
            Lt.ok(localize("s98", "%.2f".format(Locale.US, speed)))
        }
        "sound_effects" -> {
            s.sfx = value != "off"
            Lt.ok(if (s.sfx) "Sound effects are on." else "Sound effects are off.")
        }
        else -> Lt.fail("unknown setting")
    }

    /**
     * Delegates to the package-level localize, adding the language suffix to the key.
     */
    private fun localize(key: String, vararg args: Any?): String =
        com.privarix.app.lightning.localize(key + if (arabic()) ".ar" else ".en", *args)

    private fun lang(): String = if (arabic()) "ar" else "en"

    private fun label(engine: LtTts.Engine): String {
        val name = currentVoiceName(engine)
        return if (name.isNullOrBlank()) engine.brand else "${engine.brand} ($name)"
    }

    /**
     * For engines other than eleven and sherpa, the stored value may be a voice id or a name; if
     * neither matches the catalog, the raw stored value is shown, or an empty string when nothing
     * is stored.
     */
    private fun currentVoiceName(engine: LtTts.Engine): String {
        val language = lang()
        val voiceId = s.ttsVoice(engine.id, language)
        return when (engine.id) {
            "eleven" -> s.voiceName?.ifBlank { null } ?: "George"
            "sherpa" -> if (language == "ar") "Kareem" else "Lessac"
            else -> engine.voices.firstOrNull { it.id == voiceId || it.name == voiceId }?.name
                ?: voiceId ?: ""
        }
    }

    /**
     * Returns a user-facing reason the engine cannot speak, or null when it can; the key check
     * comes before the sherpa model check.
     */
    private fun usable(engine: LtTts.Engine): String? = when {
        !s.ttsHasKey(engine) -> localize("s76", engine.brand)
        engine.id == "sherpa" && LtSherpa.modelFor(c, lang()) == null ->
            localize("s77")
        else -> null
    }

    /**
     * Try a voice for real: read one sentence aloud on that engine, leaving
     * the assistant's saved voice untouched.
     */
    private suspend fun preview(name: String): JsonObject {
        // A blank name falls back to the full listing, which samples every usable engine aloud.
        if (name.isBlank()) return listVoices()
        val match = LtVoiceCatalog.match(name)
            ?: return Lt.fail(localize("s81", name))
        // The !! assumes every engine id in the catalog is also known to LtTts.
        val engine = LtTts.engine(match.engine)!!
        val problem = usable(engine)
        if (problem != null) return Lt.fail(problem)

        // A match without a voice id previews whatever voice is already saved for that engine, so
        // it is labelled with that voice.
        val previewLabel = if (match.voiceId == null) label(engine) else match.name
        val ok = sample(engine.id, match.voiceId, previewLabel)
        // The error detail is read from the voice after playback and shows "?" when no error was
        // recorded.
        val detail = voice.lastError?.message ?: "?"
        return if (ok) Lt.ok(localize("s82", previewLabel))
        else Lt.fail(localize("s83", previewLabel, detail))
    }

    private suspend fun sample(engineId: String, voiceId: String?, label: String): Boolean {
        val language = lang()
        val saved = s.ttsVoice(engineId, language)
        // A null voiceId plays the engine with its saved voice and leaves the settings untouched.
        if (voiceId != null) s.setTtsVoice(engineId, language, voiceId)
        speaking(true)
        return try {
            voice.engineOnly(engineId, localize("s78", label))
        } finally {
            speaking(false)
            // Put back the voice that was saved before the sample.
            if (voiceId != null) s.setTtsVoice(engineId, language, saved.orEmpty())
        }
    }

    private fun engineVoices(id: String): JsonObject {
        // An id beginning with "x:" is answered with a failure naming the rest of the id and
        // listing every engine brand.
        if (id.startsWith("x:")) return Lt.fail(
            id.removePrefix("x:") + ": " + LtTts.ENGINES.joinToString(", ") { it.brand })
        val engine = LtTts.engine(id) ?: return Lt.fail(id)
        val list = engine.voices.map { engine.id to it }

        // The numbered list is published before the usability check, so the user can still pick by
        // number; setVoice then rejects an unusable engine.
        LtVoiceList.lastList = list.map { (e, v) -> e to LtVoiceOpt(e, v.id, v.name, v.lang, emptyList()) }
        val problem = usable(engine)
        val note = problem?.let { " ($it)" } ?: ""
        if (list.isEmpty()) return Lt.ok(engine.brand + note)
        // Numbering is 1-based, for example "Brand: 1. A, 2. B", matching the positions setVoice
        // reads.
        val text = "${engine.brand}$note: " +
            list.withIndex().joinToString(", ") { (index, pair) -> "${index + 1}. ${pair.second.name}" }
        return Lt.ok(
            text,
            JsonArray().apply { list.forEach { add(it.second.name) } },
        )
    }

    private suspend fun listVoices(): JsonObject {
        // Try each engine for real and report what actually made a sound.
        val working = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val data = JsonArray()
        // Engines are sampled one after another in ENGINES order; an engine that is unusable, or
        // whose sample returns false, is counted as failed.
        for (engine in LtTts.ENGINES) {
            val problem = usable(engine)
            val entry = JsonObject().apply {
                addProperty("engine", engine.id)
                addProperty("name", engine.brand)
                addProperty("ready", problem == null)
                add("voices", JsonArray().apply { engine.voices.forEach { add(it.name) } })
            }
            data.add(entry)
            when {
                problem != null -> failed += engine.brand
                else -> {
                    val label = label(engine)
                    if (sample(engine.id, null, label)) working += label else failed += engine.brand
                }
            }
        }

        // Lists each engine that has a catalog, as its brand followed by its voice count.
        val cloud = LtTts.ENGINES.filter { it.voices.isNotEmpty() }
            .joinToString(", ") { "${it.brand} ${it.voices.size}" }
        val current = LtTts.engine(s.voice)?.brand ?: s.voice
        val failedNote = if (failed.isEmpty()) "" else localize(
            "s79", failed.joinToString(", "))
        return Lt.ok(localize("s80", working.joinToString(", "), failedNote, cloud, current), data)
    }

    private fun setVoice(query: String): JsonObject {
        // "voice 4" or just "4" picks from the numbered list; names otherwise.
        val position = query.trim().toIntOrNull()
            ?: LtVoiceList.numberIn(query)?.takeIf { query.trim().length <= 12 }
        // An out-of-range number, or any number when no list is pending, falls through to name
        // matching.
        if (position != null && position in 1..LtVoiceList.lastList.size) {
            val (engineId, v) = LtVoiceList.lastList[position - 1]
            val engine = LtTts.engine(engineId)!!
            usable(engine)?.let { return Lt.fail(localize("s85", it)) }

            s.voice = engine.id
            // A voice with no language is stored for both Arabic and English.
            if (v.lang.isNullOrBlank()) {
                s.setTtsVoice(engine.id, "ar", v.voiceId.orEmpty())
                s.setTtsVoice(engine.id, "en", v.voiceId.orEmpty())
            } else {
                s.setTtsVoice(engine.id, v.lang, v.voiceId.orEmpty())
            }
            // The list is cleared after one successful pick, so a later bare number goes to name
            // matching.
            LtVoiceList.lastList = emptyList()
            return Lt.ok(localize("s86", v.name))
        }

        val match = LtVoiceCatalog.match(query) ?: return Lt.fail(
            localize("s84", query))
        val engine = LtTts.engine(match.engine)!!
        usable(engine)?.let { return Lt.fail(localize("s85", it)) }

        s.voice = engine.id
        // A match with no voice id switches only the engine and keeps its per-language voices.
        match.voiceId?.let { id ->
            if (match.lang.isNullOrBlank()) {
                s.setTtsVoice(engine.id, "ar", id)
                s.setTtsVoice(engine.id, "en", id)
            } else {
                s.setTtsVoice(engine.id, match.lang, id)
            }
        }
        val said = if (match.voiceId == null) label(engine) else match.name
        return Lt.ok(localize("s86", said))
    }

    private fun pName(provider: LtProviders.Provider) = when (provider) {
        LtProviders.Provider.GEMINI -> "Gemini"
        LtProviders.Provider.OPENAI -> "OpenAI"
        LtProviders.Provider.GROQ -> "Groq"
    }

    private fun setModel(providerName: String, model: String): JsonObject {
        var provider = prov(providerName)
        var chosen: String? = null
        if (!model.isBlank()) {
            // The model may come without naming its provider - search every
            // provider, the current one first.
            val order = if (provider != null) listOf(provider)
            else listOf(s.provider) + LtProviders.Provider.entries.filter { it != s.provider }
            val candidates = order.flatMap { p -> LtProviders.models(p).map { p to it.id } }
            val query = model.lowercase()
            // The query is lowercased but the ids are compared as stored. An exact id is tried
            // first, then an id that starts with or contains the query, then the closest id by
            // LtLocal.best.
            val found = candidates.firstOrNull { it.second == query }
                ?: candidates.firstOrNull { it.second.startsWith(query) || query in it.second }
                ?: LtLocal.best(query, candidates, 70) { it.second }?.first

            when {
                found != null -> { provider = found.first; chosen = found.second }
                // A named provider with no matching model still switches the provider and keeps
                // the model already stored for it.
                provider != null -> { /* a known provider; the model stays as it is */ }
                else -> return Lt.fail(localize("s89", model))
            }
        }
        provider = provider ?: s.provider
        // The key check comes before any setting is written, so a rejected switch leaves both
        // provider and model unchanged.
        if (!s.hasKey(provider)) {
            return Lt.fail(localize("s90", pName(provider)))
        }
        s.setProvider(provider)
        chosen?.let { s.setModel(provider, it) }
        return Lt.ok(localize("s91", pName(provider), s.model(provider)))
    }

    private fun setEdition(name: String): JsonObject {
        // The edition id must match exactly; otherwise nothing is changed.
        val edition = LtEdition.entries.firstOrNull { it.id == name }
            ?: return Lt.fail(localize("s92"))
        s.edition = edition
        val label = when (edition) {
            LtEdition.LOCAL -> localize("s93")
            LtEdition.ADVANCED -> localize("s94")
            LtEdition.HYBRID -> localize("s95")
        }
        // The edition is saved even when the cloud is not ready; the reply then adds a note naming
        // the current provider.
        val needsKey = edition != LtEdition.LOCAL && !s.cloudReady()
        var text = localize("s97", label)
        if (needsKey) text += localize("s96", pName(s.provider))
        return Lt.ok(text)
    }

    private fun prov(name: String): LtProviders.Provider? =
        LtProviders.Provider.entries.firstOrNull { it.id == name }

    private fun listModels(providerName: String): JsonObject {
        // An unknown or blank provider name falls back to the current provider.
        val provider = prov(providerName) ?: s.provider
        val models = LtProviders.models(provider)
        val ids = models.map { it.id }
        val note = if (s.hasKey(provider)) "" else localize("s87", pName(provider))
        // The text shows at most 8 ids, while the data array carries all of them, along with the
        // current provider and model, which may differ from the provider listed.
        return Lt.ok(
            localize(
                "s88",
                pName(provider),
                note,
                ids.take(8).joinToString(", "),
                pName(s.provider),
                s.model(s.provider),
            ),
            JsonArray().apply { ids.forEach { add(it) } },
        )
    }

    private fun summary(): String {
        // An engine id that LtTts does not recognize is shown as the raw stored value.
        val currentVoice = LtTts.engine(s.voice)?.let { label(it) } ?: s.voice
        val editionLabel = when (s.edition) {
            LtEdition.LOCAL -> localize("s107")
            LtEdition.ADVANCED -> localize("s108")
            LtEdition.HYBRID -> localize("s109")
        }
        val reading = if (s.viaReader) localize("s110") else localize("s111")
        return localize(
            "s112",
            editionLabel,
            currentVoice,
            pName(s.provider),
            s.model(s.provider),
            reading,
        )
    }
}
