/*
 * Builds and parses the JSON text frames of a bidirectional Live websocket session. A session
 * opens with one setup string from personaSetup or setup, whose function list is prepared by
 * tools() and optionally compactSfx. It then streams audio, video and text frames, brackets speech
 * with activityStart and activityEnd when automatic detection is off, and answers tool calls with
 * toolResponse. Every server frame goes through parse, which may yield several events from one
 * frame, and takeSentences cuts a caller-owned text buffer into speakable pieces. The object keeps
 * no mutable state of its own, so all session state lives with the caller.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtTts
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.Base64

object LiveProto {

    /**
     * Both endpoints end in "?key=", so the API key is appended directly; the two differ only in
     * the API version path segment.
     */
    const val URL = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key="
    const val URL_ALPHA = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1alpha.GenerativeService.BidiGenerateContent?key="
    /**
     * The audio frame writes rate=16000 literally rather than reading IN_RATE, so the two must be
     * kept in step by hand.
     */
    const val IN_RATE = 16000
    const val OUT_RATE = 24000

    val MODELS = listOf("gemini-3.1-flash-live-preview", "gemini-3.8-live", "gemini-2.5-flash-native-audio-latest")
    /**
     * FAST is simply the first two entries of MODELS, so reordering MODELS changes which models
     * count as fast.
     */
    val FAST = MODELS.take(2).toSet()
    val VOICES = LtTts.GEMINI_VOICES.map { it.id }
    val AFFECTIVE_OK = setOf("gemini-2.5-flash-native-audio-latest", "gemini-2.5-flash-native-audio-preview-09-2025")

    /**
     * True for the listed ids, or for any id containing native-audio that does not start with
     * gemini-3; e.g. gemini-2.5-flash-native-audio-preview-12 gives true, while
     * gemini-3.1-flash-live-preview gives false.
     */
    fun affective(model: String) = model in AFFECTIVE_OK || (model.contains("native-audio") && !model.startsWith("gemini-3"))

    const val IDENTITY = "- IDENTITY: Your name is Lightning AI (لايتنق اي آي). You are currently in Lightning Live mode, the live voice conversation mode of Future magic Droid Max. Never call yourself \"Lightning Live\"; if asked your name say Lightning AI."
    const val PLAY_SOUND = "play_sound"
    const val CHARACTER_LINE = "character_line"

    const val SPEECH_HINT = "- SPEECH: Emirati/Gulf mate voice — always colloquial (شو، ليش، زين، وايد), never formal فصحى unless asked. Mirror his mood (playful/comic/sarcastic/heated) without slurs. He mixes Gulf Arabic with English app/tech words: keep those in English. Reply 1–3 short spoken sentences in his dialect."

    const val NO_NO_INPUT_PROMPT = "- SILENCE / UNCLEAR AUDIO: never say that you did not hear or did not understand him (in ANY language: no 'I didn't hear you', 'I didn't understand', 'say it again', 'Sorry, I didn't catch that'). If the audio is empty, noise or unclear, say NOTHING and keep listening quietly."


    const val ANSWER_HIS_WORDS = "- ANSWER HIS WORDS: every reply (the FIRST one most of all) answers exactly what he just said, in its first sentence: no greeting, no self-introduction, no list of what you can do, never describe the screen unless he asks about it. If he asks whether you hear him (تسمعني؟), answer «إيه أسمعك» and stop. If he is frustrated or insults you, stay calm, never argue or lecture: one short apology, then ask what he needs («آسف، شو تبغاني أسوي؟»). If you did not catch his words, say so in one short sentence and ask him to repeat. Never play a sound effect in reply to frustration or an insult. Keep it to 1-2 short sentences unless he asks for more."

    /**
     * Ends with a colon, so the captured screen text is expected to be appended right after it.
     */
    const val SCREEN_BACKGROUND = "Background only (do NOT describe or mention it unless he asks about his screen): the user's screen when this conversation started (accessibility text; call list_screen_elements for the current one):"

    const val SLOW_REPLY_MS = 3500L

    /**
     * Used only by setup when its server-side activity detection is on, as silenceDurationMs and
     * prefixPaddingMs.
     */
    const val VAD_SILENCE_MS = 400
    const val VAD_PREFIX_MS = 200

    /**
     * Default languageCodes hint for input transcription in setup.
     */
    val INPUT_LANGS = listOf("ar-AE", "en-US")

    /**
     * One schema property with a type and description; an empty description is still written as
     * "".
     */
    private fun prop(type: String, desc: String) =
        JsonObject().also { it.addProperty("type", type); it.addProperty("description", desc) }

    /**
     * Produces {name, description, parameters:{type:"object", properties, required}}, with
     * properties in the map's iteration order; an empty map or required list gives an empty object
     * or array rather than omitting the key.
     */
    private fun buildFunctionDeclaration(
        name: String,
        description: String,
        properties: Map<String, JsonObject>,
        required: List<String>,
    ) = JsonObject().also { f ->
        f.addProperty("name", name)
        f.addProperty("description", description)
        val params = JsonObject().apply { addProperty("type", "object") }
        val props = JsonObject()
        for ((k, v) in properties) props.add(k, v)
        params.add("properties", props)
        val req = JsonArray().apply { required.forEach { add(it) } }
        params.add("required", req)
        f.add("parameters", params)
    }

    /**
     * Builds fresh JsonObjects on every call, so a caller may mutate the result without affecting
     * later calls; the coordinate tools work in a 0..1000 space of the last shared image, not in
     * pixels.
     */
    fun liveTools(): List<JsonObject> = listOf(
        buildFunctionDeclaration(PLAY_SOUND,
            description = "Play a REAL recorded sound right now, loud and clear: call it whenever the user asks for a sound (\"give me a dog sound\", \"you are a dog\", any animal or sound by name) and whenever YOU laugh (name=laugh). Never for plain chat. Do not imitate the sound with your voice and do not mention the tool.",
            properties = mapOf("name" to prop("string", "dog, cat, lion, rooster, horse, cow, sheep, goat, camel, donkey, chicken, duck, frog, elephant, monkey, owl, wolf, laugh, applause, cheer, or any effect id")),
            required = listOf("name"),
        ),
        buildFunctionDeclaration(STOP_LIVE,
            description = "End this Lightning Live conversation. Call it when the user asks to stop the conversation or stop Lightning Live; then say a very short goodbye (the session closes right after it).",
            properties = emptyMap(), required = emptyList(),
        ),
        buildFunctionDeclaration(TAP_AT,
            description = "Tap a point of the phone screen that is being shared with you (screen mode only). x and y are 0..1000 of the last shared screen image (0,0 = top left). Works in games too, with about a second of delay.",
            properties = mapOf(
                "x" to prop("integer", "0..1000 from the left"),
                "y" to prop("integer", "0..1000 from the top"),
                "long" to prop("boolean", "true for a long press"),
            ), required = listOf("x", "y"),
        ),
        buildFunctionDeclaration(SWIPE,
            description = "Swipe on the shared screen from (x1,y1) to (x2,y2), all 0..1000 of the last shared image.",
            properties = mapOf(
                "x1" to prop("integer", ""), "y1" to prop("integer", ""),
                "x2" to prop("integer", ""), "y2" to prop("integer", ""),
                "ms" to prop("integer", "duration, default 300"),
            ), required = listOf("x1", "y1", "x2", "y2"),
        ),
        buildFunctionDeclaration(TAP_ELEMENT,
            description = "Tap a button or item on the current screen by its text or accessibility label (no screen sharing needed; also finds items further down lists). Give the name as heard; if it fails the result lists the elements on screen: retry once with the closest exact name, or call list_screen_elements.",
            properties = mapOf("description" to prop("string", "the element's text or label")),
            required = listOf("description"),
        ),
    )

    /**
     * Names of tools whose declarations tools() extends with a confirmed flag.
     */
    val NEEDS_SPOKEN_YES = LtTools.SENSITIVE

    /**
     * These are compile-time constants, so liveTools can reference them even though they are
     * declared below it.
     */
    const val STOP_LIVE = "stop_live"
    const val TAP_AT = "tap_at"
    const val TAP_ELEMENT = "tap_element"
    const val SWIPE = "swipe_at"

    /** Persona tool defs for Live: sensitive tools gain a `confirmed` flag, and the Live-only tools are appended. */
    fun tools(base: List<JsonObject>): List<JsonObject> = (base.map { d ->
        if (d["name"].asString !in NEEDS_SPOKEN_YES) return@map d
        // Only sensitive declarations are deep-copied, so the caller's base objects are never
        // modified; every base entry must have a string name, or the name lookup above throws.
        val c = d.deepCopy()
        // A declaration without parameters gets a new object schema with empty properties; an
        // existing parameters object is assumed to already hold a properties object.
        val params = c.getAsJsonObject("parameters") ?: JsonObject().also {
            c.add("parameters", it); it.addProperty("type", "object"); it.add("properties", JsonObject())
        }
        // confirmed is not added to required, so the model may omit it.
        params.getAsJsonObject("properties").add("confirmed", prop("boolean",
            "true only after the user said yes aloud to this exact action"))
        // Base order is kept and the Live tools follow; e.g. base [a, b] with b sensitive gives
        // [a, b+confirmed, play_sound, stop_live, tap_at, swipe_at, tap_element].
        c
    }) + liveTools()

    /** Sound-effect tool with its enum dropped: the effect id is described instead. */
    fun compactSfx(tools: List<JsonObject>): List<JsonObject> = tools.map { d ->
        if (d.get("name")?.asString != "play_sound_effect") return@map d
        // Only the play_sound_effect entry is copied and changed; entries without a name fall
        // through unchanged because of the null-safe lookup.
        val c = d.deepCopy()
        // If any level (parameters, properties, effect) is missing, the copy is returned as is;
        // otherwise the enum is dropped and the description replaced.
        c.getAsJsonObject("parameters")?.getAsJsonObject("properties")?.getAsJsonObject("effect")?.let {
            it.remove("enum")
            it.addProperty("description",
                "Effect id from the effects list in your instructions (e.g. laugh, applause, drumroll, dog)")
        }
        c
    }

    /**
     * Minimal setup with no tools, search or input transcription; voiceName is written even when
     * voice is blank, and languageCode only when lang is non-blank.
     */
    fun personaSetup(model: String, system: String, voice: String, lang: String? = null): String =
        JsonObject().apply {
            add("setup", com.google.gson.JsonObject().apply {
                addProperty("model", "models/$model")
                add("generationConfig", com.google.gson.JsonObject().apply {
                    add("responseModalities", com.google.gson.JsonArray().apply { add("AUDIO") })
                    add("speechConfig", com.google.gson.JsonObject().apply {
                        add("voiceConfig", com.google.gson.JsonObject().apply {
                            add("prebuiltVoiceConfig", com.google.gson.JsonObject().apply { addProperty("voiceName", voice) })
                        })
                        if (!lang.isNullOrBlank()) addProperty("languageCode", lang)
                    })
                })
                add("systemInstruction", com.google.gson.JsonObject().apply {
                    add("parts", com.google.gson.JsonArray().apply {
                        add(com.google.gson.JsonObject().apply { addProperty("text", system) })
                    })
                })
                add("outputAudioTranscription", com.google.gson.JsonObject())
                // Automatic detection is always off here, so the caller must bracket each
                // utterance with activityStart and activityEnd.
                add("realtimeInputConfig", com.google.gson.JsonObject().apply {
                    add("automaticActivityDetection", com.google.gson.JsonObject().apply {
                        addProperty("disabled", true)
                    })
                })
                // An empty slidingWindow object enables compression with server defaults.
                add("contextWindowCompression", com.google.gson.JsonObject().apply {
                    add("slidingWindow", com.google.gson.JsonObject())
                })
            })
        }.toString()

    /**
     * speechConfig appears only when voice or lang is non-blank; e.g. voice=null and lang="ar-AE"
     * gives speechConfig holding just languageCode, with no voiceConfig.
     */
    fun setup(model: String, system: String, tools: List<JsonObject>, voice: String?, handle: String?,
              affective: Boolean = false, search: Boolean = true, noInterruption: Boolean = false,
              vadDisabled: Boolean = false, langHints: List<String> = INPUT_LANGS, lang: String? = null): String {
        val setup = JsonObject()
        setup.addProperty("model", "models/$model")
        val gen = JsonObject()
        gen.add("responseModalities", JsonArray().apply { add("AUDIO") })
        if (affective) gen.addProperty("enableAffectiveDialog", true)
        if (!voice.isNullOrBlank() || !lang.isNullOrBlank()) gen.add("speechConfig", JsonObject().apply {
            if (!voice.isNullOrBlank()) add("voiceConfig", JsonObject().apply {
                add("prebuiltVoiceConfig", JsonObject().apply { addProperty("voiceName", voice) })
            })
            if (!lang.isNullOrBlank()) addProperty("languageCode", lang)
        })
        setup.add("generationConfig", gen)
        setup.add("systemInstruction", JsonObject().apply {
            add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", system) }) })
        })
        // The functionDeclarations entry is always present, even for an empty tool list;
        // googleSearch is a second, separate entry added only when search is true.
        setup.add("tools", JsonArray().apply {
            add(JsonObject().apply { add("functionDeclarations", JsonArray().apply { tools.forEach { add(it) } }) })
            if (search) add(JsonObject().apply { add("googleSearch", JsonObject()) })
        })
        setup.add("inputAudioTranscription", JsonObject().apply {
            add("languageCodes", JsonArray().apply { langHints.forEach { add(it) } })
        })
        setup.add("outputAudioTranscription", JsonObject())
        setup.add("realtimeInputConfig", JsonObject().apply {
            add("automaticActivityDetection", JsonObject().apply {
                // The two branches are exclusive: either detection is disabled or the tuned
                // sensitivities and timings are sent, never both.
                if (vadDisabled) addProperty("disabled", true) else {
                    addProperty("startOfSpeechSensitivity", "START_SENSITIVITY_HIGH")
                    addProperty("endOfSpeechSensitivity", "END_SENSITIVITY_LOW")
                    addProperty("prefixPaddingMs", VAD_PREFIX_MS)
                    addProperty("silenceDurationMs", VAD_SILENCE_MS)
                }
            })
            // activityHandling sits beside automaticActivityDetection, so it applies in both
            // branches above.
            if (noInterruption) addProperty("activityHandling", "NO_INTERRUPTION")
        })
        setup.add("contextWindowCompression", JsonObject().apply { add("slidingWindow", JsonObject()) })
        // sessionResumption is always sent; a handle from an earlier Ev.Resume is included only
        // when present, otherwise the object is empty.
        setup.add("sessionResumption", JsonObject().apply { if (!handle.isNullOrBlank()) addProperty("handle", handle) })
        return JsonObject().apply { add("setup", setup) }.toString()
    }

    // ===== Client frames =====

    private fun encBase64(data: ByteArray, offset: Int = 0, count: Int = data.size): String {
        // The whole array is encoded without copying; a partial range is copied first, and
        // copyOfRange throws if offset+count exceeds the array size.
        val slice = if (offset == 0 && count == data.size) data else data.copyOfRange(offset, offset + count)
        return Base64.getEncoder().encodeToString(slice)
    }

    /**
     * Only the first len bytes are sent, so a reused capture buffer can be passed with its fill
     * count; Base64 output contains no characters that need JSON escaping, so plain string
     * templating is enough.
     */
    fun audio(pcm: ByteArray, len: Int): String =
        """{"realtimeInput":{"audio":{"data":"${encBase64(pcm, 0, len)}","mimeType":"audio/pcm;rate=16000"}}}"""
    fun video(jpeg: ByteArray): String =
        """{"realtimeInput":{"video":{"data":"${encBase64(jpeg)}","mimeType":"image/jpeg"}}}"""
    /**
     * Built through Gson so quotes and control characters in t are escaped.
     */
    fun text(t: String): String {
        val root = JsonObject()
        val realtimeInput = JsonObject()
        realtimeInput.addProperty("text", t)
        root.add("realtimeInput", realtimeInput)
        return root.toString()
    }

    // Manual voice-activity brackets and end of the audio stream.
    fun activityStart(): String = """{"realtimeInput":{"activityStart":{}}}"""
    /**
     * Pairs with activityStart; used when automatic detection is disabled in the setup.
     */
    fun activityEnd(): String = """{"realtimeInput":{"activityEnd":{}}}"""
    fun audioEnd(): String = """{"realtimeInput":{"audioStreamEnd":true}}"""

    /** A user text turn: [note] leaves the turn open, [event] completes it. */
    fun note(t: String): String =
        """{"clientContent":{"turns":[{"role":"user","parts":[{"text":${JsonPrimitive(t)}}]}],"turnComplete":false}}"""
    /**
     * Both note and event embed JsonPrimitive(t), whose toString is a quoted, escaped JSON string,
     * so t can hold any text; the two differ only in turnComplete.
     */
    fun event(t: String): String =
        """{"clientContent":{"turns":[{"role":"user","parts":[{"text":${JsonPrimitive(t)}}]}],"turnComplete":true}}"""

    /**
     * One functionResponse per pair, in list order; id is omitted when the LtCall has none, and
     * name comes from the call itself.
     */
    fun toolResponse(results: List<Pair<LtCall, JsonObject>>): String {
        val arr = JsonArray()
        results.forEach { (c, resp) ->
            arr.add(JsonObject().also {
                c.id?.let { id -> it.addProperty("id", id) }
                it.addProperty("name", c.name)
                it.add("response", resp)
            })
        }
        return JsonObject().apply { add("toolResponse", JsonObject().apply { add("functionResponses", arr) }) }.toString()
    }

    // ===== Server frames =====

    sealed class Ev {
        /**
         * Events produced by parse; kinds without data are singletons, so they can be matched
         * directly in a when.
         */
        object SetupComplete : Ev()
        data class Audio(val pcm: ByteArray) : Ev()
        data class Said(val text: String) : Ev()
        data class Heard(val text: String) : Ev()
        object TurnComplete : Ev()
        object Interrupted : Ev()
        object VoiceStart : Ev()  // server VAD: user started talking
        object VoiceEnd : Ev()    // server VAD: user stopped talking
        data class Tools(val calls: List<LtCall>) : Ev()
        data class Cancel(val ids: List<String>) : Ev()
        data class Resume(val handle: String) : Ev()
        /**
         * left holds the raw timeLeft string, empty when the server omitted it.
         */
        data class GoAway(val left: String) : Ev()
        data class Error(val text: String) : Ev()
    }

    /**
     * Only the JSON parsing is guarded: invalid JSON or a non-object gives exactly [Error("bad
     * json")], but a known field with an unexpected type throws out of this method. An empty
     * object gives an empty list.
     */
    fun parse(json: String): List<Ev> {
        val root = try {
            JsonParser.parseString(json).asJsonObject
        } catch (_: Exception) { return listOf(Ev.Error("bad json")) }
        // Events come out in a fixed order regardless of field order in the frame; e.g. a frame
        // holding an output transcription and turnComplete yields [Said, TurnComplete].
        val out = ArrayList<Ev>()
        if (root.has("setupComplete")) out += Ev.SetupComplete
        root.getAsJsonObject("serverContent")?.let { sc ->
            sc.getAsJsonObject("modelTurn")?.getAsJsonArray("parts")?.forEach { p ->
                val data = p.asJsonObject.getAsJsonObject("inlineData") ?: return@forEach
                // Only inlineData parts with an audio/ MIME type become Audio events; text parts
                // and other media are skipped.
                if (data.get("mimeType")?.asString?.startsWith("audio/") == true) {
                    out += Ev.Audio(Base64.getDecoder().decode(data["data"].asString))
                }
            }
            // Blank transcription fragments are dropped, so whitespace-only pieces never produce
            // Heard or Said events.
            sc.getAsJsonObject("inputTranscription")?.get("text")?.asString?.let { t ->
                if (t.isNotBlank()) out += Ev.Heard(t)
            }
            sc.getAsJsonObject("outputTranscription")?.get("text")?.asString?.let { t ->
                if (t.isNotBlank()) out += Ev.Said(t)
            }
            if (sc.get("interrupted")?.asBoolean == true) out += Ev.Interrupted
            if (sc.get("turnComplete")?.asBoolean == true) out += Ev.TurnComplete
        }
        root.getAsJsonObject("toolCall")?.getAsJsonArray("functionCalls")?.let { fcs ->
            out += Ev.Tools(fcs.map { el ->
                val o = el.asJsonObject
                LtCall(o["name"].asString, o.getAsJsonObject("args") ?: JsonObject(), o.get("id")?.asString)
            })
        }
        root.getAsJsonObject("toolCallCancellation")?.getAsJsonArray("ids")?.let { ids ->
            out += Ev.Cancel(ids.map { it.asString })
        }
        root.getAsJsonObject("sessionResumptionUpdate")?.let { r ->
            if (r.get("resumable")?.asBoolean != false) {
                r.get("newHandle")?.asString?.let { out += Ev.Resume(it) }
            }
        }
        root.getAsJsonObject("goAway")?.let { out += Ev.GoAway(it.get("timeLeft")?.asString ?: "") }
        // The whole error object is serialized and truncated to 300 characters.
        root.getAsJsonObject("error")?.let { out += Ev.Error(it.toString().take(300)) }
        // Server-side VAD signals: they can arrive as a top-level field or under serverContent.
        (root.getAsJsonObject("voiceActivity") ?: root.getAsJsonObject("serverContent")?.getAsJsonObject("voiceActivity"))
            ?.get("type")?.asString?.let {
                when (it) {
                    "ACTIVITY_START" -> out += Ev.VoiceStart
                    "ACTIVITY_END" -> out += Ev.VoiceEnd
                }
            }
        return out
    }

    /** Split the growing transcript buffer into speakable chunks; [flush] drains the remainder. */
    fun takeSentences(buf: StringBuilder, flush: Boolean, minChars: Int = 6): List<String> {
        // Repeatedly cuts at the first acceptable break and removes the cut text from buf, so
        // unfinished text stays buffered for the next call. E.g. "Hi. How are you? Fine" with
        // minChars 6: ". " ends at 4 (<6) and is skipped, "? " ends at 17, giving "Hi. How are
        // you?" and leaving "Fine".
        val out = ArrayList<String>()
        while (true) {
            // A comma-like break only counts once the chunk is at least 80 chars long.
            val stops = Regex("[.!?؟]+[\\s\u00A0]+|\n+|[،,;؛]\\s+").findAll(buf).firstOrNull {
                // A break is accepted only if the cut point is at least minChars. Newline breaks
                // trim to empty and always qualify past that limit, while comma-like breaks also
                // need the cut at 80 or more. A rejected comma does not stop the search, so a
                // later sentence stop can cut past it.
                it.range.last + 1 >= minChars &&
                    (it.value.trim().isEmpty() || it.value.trim()[0] !in ",،;؛" || it.range.last + 1 >= 80)
            }
            // No acceptable break ends the loop; each cut removes at least one character, so the
            // loop always terminates.
            val cut = stops?.range?.let { it.last + 1 } ?: break
            val chunk = buf.substring(0, cut).trim()
            buf.delete(0, cut)
            if (chunk.isNotEmpty()) out.add(chunk)
        }
        // flush returns any remainder as a final chunk and always empties buf, even when only
        // whitespace is left.
        if (flush) {
            val rest = buf.toString().trim(); buf.setLength(0)
            if (rest.isNotEmpty()) out.add(rest)
        }
        return out
    }
}
