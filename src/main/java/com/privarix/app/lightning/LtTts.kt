/*
 * Turns a chosen voice engine, model, voice and text into an HTTP request, sends it, and returns
 * the reply as a stream of 16-bit PCM audio at a known sample rate. The engine catalog, with
 * voiceFor, modelFor and modelChain, picks the config, while chunks and speechPieces cut the text
 * to each engine's size. request builds a Req, open posts it and passes the reply to decode, which
 * wraps SSE replies in GeminiSse so the base64 audio is decoded as lines arrive. openWithFallback
 * wraps request and open with retries, key-form flips and moves to the next model; it shares a
 * process-wide cooldown map with usable and markExhausted, and parses the error details that
 * httpError builds. The voice-list calls and warmUp are side paths to the same hosts.
 */
package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Lightning voice layer: the engine catalog, request building for the HTTP
 * voice engines (gemini, cartesia) and streaming decode of their replies.
 *
 * A [Req] is the plan for one request (url + headers + body + how to decode
 * the reply); [open] runs it. [decode] is kept apart from the network I/O so
 * it can be driven from any stream.
 */
object LtTts {

    /**
     * isHttp only ever answers true for CLOUD entries.
     */
    enum class Kind { CLOUD, OFFLINE }

    /**
     * A fully-resolved cloud voice request.
     */
    class Req(
        val url: String,
        val headers: Map<String, String>,
        val body: String,
        val fmt: Fmt,
        val rate: Int = 24_000,
        /** Non-empty → the body is one JSON object with the audio base64 under
         *  this field. */
        val jsonField: String = "",
        /** true → `speed` is already native; skip playback stretch. */
        val nativeSpeed: Boolean = false,
    ) {
        /** The key travels in the URL for Gemini's `key=` form, so
         *  [toString] elides it. */
        override fun toString(): String {
            // The regex keeps the "?key=" or "&key=" prefix and replaces the value up to the next
            // '&', so "…?alt=sse&key=abc&x=1" prints as "…?alt=sse&key=…&x=1"; headers and body
            // are left out entirely.
            val safeUrl = url.replace(Regex("([?&]key=)[^&]+"), "$1…")
            return "Req($safeUrl, $fmt)"
        }
    }

    /** The open request's outcome — [input] streams the audio bytes as they come off the wire. */
    class Audio(val rate: Int, val input: InputStream, private val conn: HttpURLConnection? = null) : Closeable {
        /** Time to the first audio byte in milliseconds; -1 until set. */
        var firstByteMs: Long = -1L
        /**
         * Each step swallows its own failure, so the connection is still disconnected when closing
         * the stream throws.
         */
        override fun close() {
            try { input.close() } catch (_: Exception) { }
            try { conn?.disconnect() } catch (_: Exception) { }
        }

        /** Closes the audio stream but leaves the connection alone. */
        fun finish() {
            // Unlike close, this leaves the HttpURLConnection connected.
            try { input.close() } catch (_: Exception) { }
        }
    }

    /**
     * Selects how decode reads the reply body.
     */
    enum class Fmt {
        /** Reply body IS raw PCM16LE. */
        PCM,
        /** Gemini `streamGenerateContent?alt=sse`; audio in `data:` lines. */
        GEMINI_SSE,
        /** Cartesia `/tts/sse`; chunks base64 in `data:` lines. */
        CARTESIA_SSE,
    }

    /**
     * Catalog entry for one voice engine: its key provider, models and voices.
     */
    data class Engine(
        val id: String,
        val kind: Kind,
        val brand: String,
        val arabic: Boolean,
        val tested: Boolean,
        /** null = keyless. */
        val provider: KeyShare.KeyProvider? = null,
        val models: List<String> = emptyList(),
        val voices: List<Voice> = emptyList(),
        /** true → voices come from a live list and a stored voice id is used as is. */
        val voiceList: Boolean = false,
        /** true → engine applies `speed` natively (no playback stretch). */
        val nativeSpeed: Boolean = false,
        /** per-request streaming chunk cap (chars). */
        val maxChars: Int = 1200,
        /** supports English voice selection. */
        val english: Boolean = true,
    )

    /**
     * A voice-picker entry. [id] is the exact engine identifier; [name] is
     * shown to users; [lang] is `"ar"`, `"en"`, or empty for any language.
     */
    data class Voice(val id: String, val name: String, val lang: String)

    /** Gemini's prebuilt voice names. */
    val GEMINI_VOICES: List<Voice> = listOf(
        "Kore", "Puck", "Charon", "Zephyr", "Fenrir", "Leda", "Orus", "Aoede",
        "Callirrhoe", "Autonoe", "Enceladus", "Iapetus", "Umbriel", "Algieba",
        "Despina", "Erinome", "Algenib", "Rasalgethi", "Laomedeia", "Achernar",
        "Alnilam", "Schedar", "Gacrux", "Pulcherrima", "Achird", "Zubenelgenubi",
        "Vindemiatrix", "Sadachbia", "Sadaltager", "Sulafat",
    ).map { Voice(it, it, "") }

    /** Built-in Cartesia voices: Arabic first, then English. */
    val CARTESIA_VOICES: List<Voice> = listOf(
        ("f9f9f472-6247-4403-9abe-616f7c407c63" to "Raed"),
        ("92f27ee5-d8b9-4c0a-a0c2-f401f6ab0a72" to "Reem"),
        ("64a941ac-07ac-462c-a81c-008e353dd83e" to "Layan"),
        ("0528c162-5439-4dde-a4b8-a3a9cb62edf5" to "Alia"),
        ("002622d8-19d0-4567-a16a-f99c7397c062" to "Huda"),
        ("fc923f89-1de5-4ddf-b93c-6da2ba63428a" to "Nour"),
        ("9cbad5f7-fbf6-4416-a22f-1ecc75ad40a2" to "Youssef"),
        ("98bf39ce-b44a-49d7-9794-fb9a9329fd11" to "Rania"),
        ("731ace69-ee17-41bc-8c6f-665c9f1db95c" to "Fatima"),
        ("40f9b5d1-bc79-43a6-b5cc-1c692b3b40d2" to "Zain"),
        ("db873303-3a70-4d9d-867a-0d70a6377195" to "Tariq"),
        ("218a8026-7a26-4dc5-9753-9e75dffe1ea6" to "Dina"),
    ).map { (id, name) -> Voice(id, name, "ar") } +
        listOf(
            ("47c38ca4-5f35-497b-b1a3-415245fb35e1" to "Daniel"),
            ("ef191366-f52f-447a-a398-ed8c0f2943a1" to "Archie"),
            ("9626c31c-bec5-4cca-baa8-f8ba9e84c8bc" to "Jacqueline"),
            ("a5136bf9-224c-4d76-b823-52bd5efcffcc" to "Jameson"),
            ("e8e5fffb-252c-436d-b842-8879b84445b6" to "Cathy"),
            ("87286a8d-7ea7-4235-a41a-dd9fa6630feb" to "Henry"),
            ("86e30c1d-714b-4074-a1f2-1cb6b552fb49" to "Carson"),
        ).map { (id, name) -> Voice(id, name, "en") }

    /**
     * engine takes the first match by id, so ids must stay unique, and IDS follows this order.
     * Only gemini and cartesia have request builders; eleven is CLOUD, but isHttp excludes it and
     * request rejects it.
     */
    val ENGINES: List<Engine> = listOf(
        Engine(
            "gemini", Kind.CLOUD, "Gemini TTS", true, true,
            provider = KeyShare.KeyProvider.GEMINI,
            models = listOf(
                "gemini-3.8-flash-lite-tts",
                "gemini-3.8-flash-tts",
                "gemini-2.5-flash-preview-tts",
                "gemini-2.5-pro-preview-tts",
            ),
            voices = GEMINI_VOICES,
            maxChars = 1200,
        ),
        Engine(
            "eleven", Kind.CLOUD, "ElevenLabs", true, true,
            provider = KeyShare.KeyProvider.ELEVEN,
            nativeSpeed = true, maxChars = 1200,
        ),
        Engine(
            "cartesia", Kind.CLOUD, "Cartesia Sonic", true, true,
            provider = KeyShare.KeyProvider.CARTESIA,
            voiceList = true, models = listOf("sonic-3.6", "sonic-3.5", "sonic-3"),
            voices = CARTESIA_VOICES,
            nativeSpeed = true, maxChars = 2000,
        ),
        // The built-in offline engines.
        Engine("phone",   Kind.OFFLINE, "Phone TTS",      true, true, voiceList = false, maxChars = 1200),
        Engine("espeak",  Kind.OFFLINE, "eSpeak NG",      true, true, voiceList = false, maxChars = 1200),
        // sherpa-onnx/Piper (offline); applies speed natively.
        Engine("sherpa", Kind.OFFLINE, "sherpa-onnx Piper", true, true,
            nativeSpeed = true, maxChars = 1200),
    )

    val IDS: List<String> = ENGINES.map { it.id }

    /**
     * A null or unknown id gives null.
     */
    fun engine(id: String?): Engine? = ENGINES.firstOrNull { it.id == id }

    /** True for the HTTP-shaped engines (open()). */
    fun isHttp(id: String): Boolean {
        val e = engine(id)
        // For example, "gemini" and "cartesia" give true; "eleven" gives false although it is
        // CLOUD; offline and unknown ids give false.
        return e != null && e.kind == Kind.CLOUD && id != "eleven"
    }

    /** A voice id for [e] and [lang]: the stored one when it fits, else the first voice for [lang],
     *  else the engine's first voice, else empty. */
    fun voiceFor(e: Engine, stored: String?, lang: String): String {
        // Engines with a live voice list keep the stored id as is; otherwise it must be one of
        // the voices for [lang] or a language-neutral one.
        if (e.voiceList && !stored.isNullOrBlank()) return stored
        // Voices with an empty lang fit any language, so every Gemini voice passes this filter
        // whatever lang is.
        val list = e.voices.filter { it.lang.isEmpty() || it.lang == lang }
        // For Gemini, a stored "Puck" returns "Puck", while a stored null or "Nope" falls through
        // to "Kore", the first entry.
        list.firstOrNull { it.id == stored }?.let { return it.id }
        // An engine with no voices, such as eleven or the offline ones, ends at "". When no voice
        // matches lang and none is neutral, the engine's first voice is used even though its lang
        // differs.
        return list.firstOrNull()?.id ?: e.voices.firstOrNull()?.id ?: ""
    }

    /** The engine's model equal to [fast], else its first model, else empty. */
    fun modelFor(e: Engine, fast: String?): String =
        e.models.firstOrNull { it == fast } ?: e.models.firstOrNull() ?: ""

    // ═══ request build ═══

    private fun bearer(key: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $key",
        "Content-Type" to "application/json; charset=utf-8",
        "User-Agent" to UA,
    )

    /**
     * Only JsonObject and String items are added; anything else, null included, is dropped without
     * error.
     */
    private fun arr(vararg items: Any?): JsonArray = JsonArray().also { a ->
        items.forEach { item ->
            when (item) {
                is JsonObject -> a.add(item)
                is String -> a.add(item)
            }
        }
    }

    /**
     * A null value leaves its key out entirely instead of writing a JSON null, and values of any
     * type not listed are dropped too.
     */
    private fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                null -> {}
                is String -> addProperty(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                is JsonObject -> add(k, v)
                is JsonArray -> add(k, v)
            }
        }
    }

    /** The text sent to Gemini; [style] is not applied. */
    fun geminiText(text: String, style: String): String = text

    /** Which config feeds a request.
     *  [key] the API key; [model]/[voice] the resolved pair; [speed] the speech
     *  speed (Cartesia clamps it to 0.6–1.5); [lang] "ar"/"en" (sent as
     *  Cartesia's `language`); [style] is passed to [geminiText]. */
    data class Cfg(
        val key: String,
        val secret: String = "",
        val region: String = "",
        val model: String = "",
        val voice: String = "",
        val speed: Float = 1f,
        val lang: String = "ar",
        val nowMs: Long = System.currentTimeMillis(),
        /** true → Gemini's key rides in the URL as `&key=`; false → in the
         *  x-goog-api-key header. */
        val queryKey: Boolean = false,
        val style: String = "",
    ) {
        /** Leaves the key and secret out. */
        override fun toString(): String = "Cfg($model, $voice, $lang)"
    }

    /**
     * Builds the URL, headers and JSON body for one HTTP engine. Only "gemini" and "cartesia" are
     * handled; every other id throws LtError FORMAT. UnsupportedEncodingException is declared for
     * URLEncoder.encode.
     */
    @Throws(LtError::class, UnsupportedEncodingException::class)
    fun request(id: String, text: String, c: Cfg): Req {
        val key = c.key
        val model = c.model
        val voice = c.voice
        when (id) {
            "gemini" -> {
                // With queryKey the key rides in the URL, else in the x-goog-api-key header.
                val base = "https://generativelanguage.googleapis.com/v1beta/models/" +
                    "$model:streamGenerateContent?alt=sse" +
                    if (c.queryKey) "&key=" + URLEncoder.encode(key, "UTF-8") else ""
                // The two maps are joined with +, so the key appears in exactly one place: in the
                // URL when queryKey is set, otherwise in this header.
                val h = (if (c.queryKey) emptyMap() else mapOf("x-goog-api-key" to key)) +
                    mapOf("Content-Type" to "application/json; charset=utf-8", "User-Agent" to UA)
                // The body holds one content with one text part, plus a generationConfig that asks
                // for AUDIO only and names the prebuilt voice. The model goes in the URL path, not
                // in the body.
                val body = json(
                    "contents" to arr(json("parts" to arr(json("text" to geminiText(text, c.style))))),
                    "generationConfig" to json(
                        "responseModalities" to arr("AUDIO"),
                        "speechConfig" to json(
                            "voiceConfig" to json(
                                "prebuiltVoiceConfig" to json("voiceName" to voice),
                            ),
                        ),
                    ),
                ).toString()
                // rate stays at the default 24000 here; for GEMINI_SSE, decode ignores Req.rate
                // and takes the rate from the stream's mimeType.
                return Req(base, h, body, Fmt.GEMINI_SSE)
            }
            "cartesia" -> {
                // bearer supplies Authorization, Content-Type and User-Agent; the version header
                // is added on top.
                val h = bearer(key) + mapOf("Cartesia-Version" to CARTESIA_VERSION)
                // Speed is clamped, so 2.0 is sent as 1.5 and 0.5 as 0.6. The raw pcm_s16le output
                // at 24000 Hz matches the rate given to the Req, which decode uses as is for
                // CARTESIA_SSE.
                val body = json(
                    "model_id" to model, "transcript" to text, "voice" to voice,
                    "language" to c.lang,
                    "output_format" to json("container" to "raw", "encoding" to "pcm_s16le", "sample_rate" to 24_000),
                    "generation_config" to json("speed" to c.speed.coerceIn(0.6f, 1.5f)),
                ).toString()
                // nativeSpeed = true tells playback that the engine already applied the speed, so
                // it should not be stretched again.
                return Req("https://api.cartesia.ai/tts/sse", h, body, Fmt.CARTESIA_SSE, rate = 24_000, nativeSpeed = true)
            }
            else -> throw LtError(LtError.Kind.FORMAT, "no HTTP voice engine $id")
        }
    }

    /** Splits [text] into pieces of at most [limit] chars, packing whole
     *  sentences and clauses where they fit. */
    fun chunks(text: String, limit: Int): List<String> {
        val clean = text.trim()
        // Text that fits after trimming is returned as one piece; blank text gives an empty list.
        if (clean.length <= limit) return if (clean.isEmpty()) emptyList() else listOf(clean)
        val out = mutableListOf<String>()
        val current = StringBuilder()
        // flush moves the builder's trimmed content to out when it holds anything non-blank, and
        // always empties the builder.
        fun flush() { if (current.isNotBlank()) out.add(current.toString().trim()); current.setLength(0) }
        // Hard-split any sentence over the limit, at the last space past a third of it when there is one.
        for (sentence0 in clean.split(Regex("(?<=[.!?؟\\n])\\s+|(?<=[،,;؛])\\s+"))) {
            var sentence = sentence0
            // A sentence longer than limit is cut repeatedly. The pending piece is flushed first
            // so the output order follows the text.
            while (sentence.length > limit) {
                flush()
                // lastIndexOf(' ', limit) looks backward from index limit, so the cut never passes
                // limit. A space at or before limit/3 is rejected, and the cut then falls exactly
                // at limit, even mid-word.
                val cut = sentence.lastIndexOf(' ', limit).takeIf { it > limit / 3 } ?: limit
                out.add(sentence.substring(0, cut).trim())
                sentence = sentence.substring(cut).trim()
            }
            // Example with limit 10 and "Hello there. Bye now.": the split gives "Hello there."
            // (12 chars) and "Bye now.". The first is cut at its space (5 > 3) into "Hello" and
            // "there.", and "there." starts the builder. Then 6 + 8 + 1 > 10 flushes it, giving
            // ["Hello", "there.", "Bye now."].
            if (current.length + sentence.length + 1 > limit) flush()
            if (current.isNotEmpty()) current.append(' ')
            // The split consumed the whitespace after the punctuation; a single space rejoins
            // packed sentences.
            current.append(sentence)
        }
        flush()
        return out.filter { it.isNotBlank() }
    }

    /** Splits [text] for speaking: a short first piece (whole sentences up to
     *  at least 30 chars, cut back near [firstTarget] when longer than
     *  [firstTarget] + 40), then [chunks] of the rest. */
    fun speechPieces(text: String, limit: Int, firstTarget: Int = 90, pieceCap: Int = 240): List<String> {
        // all serves only as the emptiness test; the pieces returned below are rebuilt from first
        // and the rest. Every later piece is capped at min(limit, pieceCap).
        val all = chunks(text, minOf(limit, pieceCap))
        if (all.isEmpty()) return all
        // This split breaks only at sentence ends (., !, ?, the Arabic question mark, newline),
        // not at commas as chunks does.
        val sentences = Regex("(?<=[.!?\u061f\\n])\\s+").split(text.trim()).filter { it.isNotBlank() }
        var next = 1
        var first = sentences.first().trim()
        // A short opener grows one sentence at a time. The next sentence is searched for after the
        // current end, and first becomes the whole prefix of the trimmed text through it, keeping
        // the original spacing. For "Hi. Ok. This is a long sentence here.", first goes from "Hi."
        // (3 chars) to "Hi. Ok." (7) to the whole 37-char text.
        while (first.length < 30 && next < sentences.size) {
            first = text.trim().let { it.substring(0, it.indexOf(sentences[next].trim(), first.length) + sentences[next].trim().length) }
            next++
        }
        // With the default target of 90, a first piece of up to 130 chars is kept whole.
        val maxFirst = firstTarget + 40
        if (first.length > maxFirst) {
            // Prefer the last clause break in range, else a space near the target.
            val cut = Regex("[\u060c,;\u061b]\\s").findAll(first).map { it.range.first + 1 }
                .lastOrNull { it in 20..maxFirst }
                ?: first.lastIndexOf(' ', firstTarget).takeIf { it > 20 }
                ?: first.length
            // The cut lies one past the clause mark, so the comma or semicolon stays with the
            // first piece. A 150-char opener whose only ", " is at index 60 becomes its first 61
            // chars, trimmed.
            first = first.substring(0, cut).trim()
        }
        // When first covers the whole text, that text is split by chunks with limit alone, not
        // with min(limit, pieceCap).
        if (first.length >= text.trim().length) {
            return listOf(text.trim()).flatMap { chunks(it, limit) }
        }
        // first is a prefix of the trimmed text, so indexOf(first) is normally 0 and rest is
        // whatever follows it.
        val rest = text.trim().substring(first.length + text.trim().indexOf(first)).trim()
        return listOf(first) + chunks(rest, minOf(limit, pieceCap))
    }

    /** Converts float samples in [-1, 1] to 16-bit little-endian PCM. */
    fun pcm16(f: FloatArray): ByteArray {
        // Two bytes per sample.
        val out = ByteArray(f.size * 2)
        for (i in f.indices) {
            // Clamping first keeps out-of-range floats from wrapping, and scaling by 32767 maps -1
            // to -32767.
            val v = (f[i].coerceIn(-1f, 1f) * 32767f).toInt()
            // The low byte comes first for little-endian. For 0.5, v = 16383 (0x3FFF) gives the
            // bytes 0xFF, 0x3F; -1 gives -32767, the bytes 0x01, 0x80.
            out[i * 2] = v.toByte()
            out[i * 2 + 1] = (v shr 8).toByte()
        }
        return out
    }

    /** Whether [id] is one of the engines listed as streaming a whole request. */
    fun streamsWhole(id: String): Boolean =
        setOf("gemini", "cartesia", "eleven", "openai", "azure", "polly", "deepgram").contains(id)

    // ═══ streaming reply decode ═══

    /** Streams the base64 audio out of a Gemini `alt=sse` reply (or, with
     *  [cartesia], a Cartesia SSE reply). [rate] follows the `rate=` in
     *  Gemini's MIME type. */
    class GeminiSse(
        src: InputStream,
        private val cartesia: Boolean = false,
        initialRate: Int = 24_000,
    ) : InputStream() {
        // The reply is read line by line as UTF-8 text; the base64 audio appears only inside the
        // JSON of data: lines.
        private val r = BufferedReader(InputStreamReader(src, Charsets.UTF_8), 8192)
        // Updated from every Gemini inlineData mimeType; Cartesia replies never change it.
        var rate: Int = initialRate
            private set
        // buf holds the decoded bytes of the latest data: line that carried audio, and pos is the
        // next unread byte in it.
        private var buf = ByteArray(0)
        private var pos = 0
        // Set at end of stream or on a Cartesia "done" event; after that, fill reads no more
        // lines.
        private var done = false
        // Masking with 0xFF turns the signed byte into 0..255, so -1 stays reserved for end of
        // stream.
        override fun read(): Int { if (!fill()) return -1; return buf[pos++].toInt() and 0xFF }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            // A read returns at most what is left of the current decoded chunk, so callers may get
            // fewer bytes than len and must loop.
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n; return n
        }
        @Throws(IOException::class)
        private fun fill(): Boolean {
            // Lines are pulled only once buf is used up, so each call decodes only as far as
            // needed to supply the next bytes.
            while (pos >= buf.size && !done) {
                val line = r.readLine()
                if (line == null) { done = true; break }
                // Other SSE framing lines, such as event:, id:, comments and blank lines, are
                // skipped.
                if (!line.startsWith("data:")) continue
                // "data:" is 5 chars long. A payload that is not a JSON object is skipped instead
                // of failing the stream.
                val json = try { JsonParser.parseString(line.substring(5).trim()).asJsonObject }
                           catch (_: Exception) { continue }
                // An `error` object inside a `data:` line is surfaced as an HTTP error.
                val err = json["error"]?.takeIf { it.isJsonObject }?.asJsonObject
                // When this happens during awaitFirst, it runs inside open, which disconnects
                // before rethrowing; later, it reaches whoever is reading the Audio stream.
                if (err != null) throw LtError(LtError.Kind.HTTP, err["message"]?.asString ?: "error")
                // Bytes from every chunk or part in this one line are gathered before buf is
                // replaced.
                val out = ByteArrayOutputStream()
                if (cartesia) {
                    // Cartesia events carry a type; unknown types add no audio and the loop reads
                    // on.
                    when (json["type"]?.asString) {
                        "chunk" -> {
                            val data = json["data"]
                            if (data != null && data.isJsonPrimitive) out.write(Base64.getDecoder().decode(data.asString))
                        }
                        "done" -> done = true
                        "error" -> throw LtError(LtError.Kind.HTTP, json["error"]?.toString()?.take(160) ?: "error")
                    }
                } else {
                    // `candidates`, `content` and `parts` may be missing; skip those entries.
                    json.getAsJsonArray("candidates")?.forEach { cand ->
                        val content = cand.asJsonObject.getAsJsonObject("content") ?: return@forEach
                        val parts = content.getAsJsonArray("parts") ?: return@forEach
                        parts.forEach { part ->
                            val d = part.asJsonObject.getAsJsonObject("inlineData") ?: return@forEach
                            val mime = d["mimeType"]?.asString
                            // A mimeType ending in ";rate=24000" sets rate to 24000; a mimeType
                            // without rate= leaves rate as it was.
                            if (mime != null) Regex("rate=(\\d+)").find(mime)?.groupValues?.get(1)?.toIntOrNull()?.let {
                                rate = it
                            }
                            val b64 = d["data"]?.asString ?: return@forEach
                            out.write(Base64.getDecoder().decode(b64))
                        }
                    }
                }
                // A line with no audio leaves buf alone, so pos >= buf.size still holds and the
                // loop keeps reading.
                if (out.size() > 0) { buf = out.toByteArray(); pos = 0 }
            }
            return pos < buf.size
        }
        /** Pull the first bytes and report the wire rate before we commit to a
         *  playback sample rate. Throws if no audio ever lands. */
        @Throws(LtError::class, IOException::class)
        fun awaitFirst(): Int {
            // fill decodes up to the first line that carries audio, so rate reflects that line's
            // mimeType when decode commits to it.
            if (!fill()) throw LtError(LtError.Kind.EMPTY, "no audio")
            return rate
        }
        // Closing the reader also closes src.
        override fun close() { try { r.close() } catch (_: Exception) {} }
    }

    /** Bounded model fallback: [chain] is [models] (or the config's model) without repeats; Gemini
     *  skips models still cooling down. Each model gets one 700 ms retry when overloaded and, for
     *  Gemini, one flip of the key form on a KEY error. No new model is tried once [maxWaitMs] has
     *  passed. [openFn], [pause] and [now] are injectable. */
    fun openWithFallback(
        id: String,
        text: String,
        c: Cfg,
        models: List<String> = listOf(c.model),
        openFn: (Req) -> Audio = { open(it) },
        pause: (Long) -> Unit = { Thread.sleep(it) },
        maxWaitMs: Long = Long.MAX_VALUE,
        now: () -> Long = { System.currentTimeMillis() },
    ): Pair<Audio, Cfg> {
        // start anchors the maxWaitMs budget for the whole fallback, across all models and
        // retries.
        val start = now()
        // For example, models [] becomes [c.model] and [a, a, b] becomes [a, b]. For gemini,
        // models whose cooldown in exhausted ends after now are then removed.
        val chain = (models.ifEmpty { listOf(c.model) }).distinct().let { if (id == "gemini") usable(it, now()) else it }
        // Only gemini can end up with an empty chain, because other ids are never filtered and an
        // empty models list is replaced.
        if (chain.isEmpty()) throw LtError(LtError.Kind.QUOTA, "all Gemini voice models are out of quota for now")
        var last: LtError? = null
        for (model in chain) {
            // The first model is always tried. A later model is skipped, and the last error
            // rethrown, once the budget is spent.
            if (last != null && now() - start > maxWaitMs) throw last!!
            // Each model starts from c with fresh retry flags, so a key form flipped for one model
            // does not carry over to the next.
            var attempt = c.copy(model = model); var modeTried = false; var keyTried = false
            while (true) {
                // The returned Cfg is the attempt that succeeded, with its model and its queryKey
                // form.
                try { return openFn(request(id, text, attempt)) to attempt }
                catch (e: LtError) {
                    last = e
                    // For example, a 503 on model A pauses 700 ms once and retries A. A second 503
                    // is still overloaded, but modeTried is set, so Gemini moves on to B below.
                    // The pause is skipped when 700 ms would overrun maxWaitMs.
                    if (overloaded(e) && !modeTried && now() - start + 700 <= maxWaitMs) { modeTried = true; pause(700); continue }
                    // Gemini retries the same model once with the key moved between URL and
                    // header.
                    if (id == "gemini" && e.kind == LtError.Kind.KEY && !keyTried) { keyTried = true; attempt = attempt.copy(queryKey = !attempt.queryKey); continue }
                    // A quota error that is not an overload puts the model on cooldown, so later
                    // calls skip it through usable; the next model is then tried.
                    if (id == "gemini" && e.kind == LtError.Kind.QUOTA && !overloaded(e)) { markExhausted(model, e, now()); break }
                    // Model-specific, overload and empty-reply errors move Gemini on to the next
                    // model. Any other error, and any error from other engines once its retries
                    // are used, is thrown at once.
                    if (id == "gemini" && (nextModel(e) || overloaded(e) || e.kind == LtError.Kind.EMPTY)) break
                    throw e
                }
            }
        }
        // Reached when every model broke out of its loop; the last error is rethrown.
        throw last ?: LtError(LtError.Kind.FORMAT, "no model")
    }

    /** [modelFor]'s pick first, then the engine's models, without blanks or repeats. */
    fun modelChain(e: Engine, model: String?): List<String> =
        (listOf(modelFor(e, model)) + e.models).filter { it.isNotBlank() }.distinct()

    /**
     * Shared by every caller in the process; the concurrent map lets parallel requests mark and
     * read cooldowns.
     */
    private val exhausted = ConcurrentHashMap<String, Long>() // model -> cooling-down-until (epoch ms)

    /**
     * Elvis binds tighter than <=, so a model with no entry counts as 0 and stays usable. A model
     * whose cooldown ends exactly at now is usable again.
     */
    fun usable(models: List<String>, now: Long): List<String> = models.filter { exhausted[it] ?: 0L <= now }

    fun markExhausted(model: String, e: LtError, now: Long) {
        // Reads the "[retry Ns]" tag that httpError appends from a 429 or 402 retryDelay; without
        // the tag, the wait is 60 s.
        val secs = Regex("\\[retry (\\d+)s]").find(e.detail)?.groupValues?.get(1)?.toLongOrNull() ?: 60L
        // The wait is clamped to between 30 s and 26 hours, so "[retry 5s]" gives now + 30000 and
        // "[retry 45s]" gives now + 45000.
        exhausted[model] = now + secs.coerceIn(30L, 26L * 3600) * 1000
    }
    /**
     * Drops all cooldowns, so usable returns every model again.
     */
    fun clearExhausted() { exhausted.clear() }

    /** Transient provider saturation, not a bad key/terms/account boundary. */
    fun overloaded(e: LtError): Boolean = when (e.kind) {
        // httpError starts the detail with the status, so any 503 counts as an overload.
        LtError.Kind.HTTP -> e.detail.startsWith("503")
        // Matches, ignoring case, phrases such as "overloaded", "RESOURCE_EXHAUSTED" or "try
        // again" in a QUOTA detail.
        LtError.Kind.QUOTA -> e.detail.contains(Regex("(?i)overload|resource.?exhausted|try again"))
        else -> false
    }

    /** True when a failure is model-specific rather than key, payload, account or client-format. */
    fun nextModel(e: LtError): Boolean = e.kind == LtError.Kind.HTTP &&
        e.detail.contains(Regex("^(400|404|500|502|503|504)\\b")) && !e.detail.contains("terms")

    /**
     * By default, connecting may take 10 s and each read waits up to 25 s, so a stalled stream
     * fails as a NET timeout.
     */
    fun open(r: Req, connectMs: Int = 10_000, readMs: Int = 25_000): Audio {
        val conn = URL(r.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            // doOutput allows the body to be written; reading responseCode below waits for the
            // reply status.
            conn.doOutput = true
            r.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val bytes = r.body.toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bytes) }
            val status = conn.responseCode
            if (status !in 200..299) {
                // The error body is read on a best-effort basis; a missing or unreadable error
                // stream gives "", so httpError still gets a status.
                val body = try {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                } catch (_: Exception) { "" }
                throw httpError(status, body)
            }
            // On success, the connection stays open and is owned by the returned Audio. decode may
            // still throw, for example EMPTY when an SSE reply holds no audio, and the catch below
            // handles that.
            return decode(r, conn.inputStream, conn)
        } catch (e: LtError) {
            // Any LtError, whether from httpError or from decode, closes the connection before it
            // propagates.
            try { conn.disconnect() } catch (_: Exception) {}
            throw e
        } catch (e: UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, so they
            // must be caught before the general IOException to keep their own detail.
            conn.disconnect(); throw LtError(LtError.Kind.NET, "dns")
        } catch (e: SocketTimeoutException) {
            conn.disconnect(); throw LtError(LtError.Kind.NET, "timeout")
        } catch (e: IOException) {
            // Other I/O failures keep only the exception's class name as the detail.
            conn.disconnect(); throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
        }
    }

    /** Wraps a reply stream as playable [Audio]: raw PCM passes through; SSE
     *  replies are decoded and the first audio is awaited. [Audio.close]
     *  disconnects [conn] when one is given. */
    @Throws(LtError::class, IOException::class)
    fun decode(r: Req, input: InputStream, conn: HttpURLConnection? = null): Audio = when (r.fmt) {
        // The reply is already raw PCM, so the stream is returned at Req.rate without reading
        // anything.
        Fmt.PCM -> Audio(r.rate, input, conn)                                   // raw PCM passes straight through
        // Cartesia's rate comes from the Req; awaitFirst only makes sure audio arrived, and its
        // result is unused.
        Fmt.CARTESIA_SSE -> Audio(r.rate, GeminiSse(input, cartesia = true, initialRate = r.rate).also { it.awaitFirst() }, conn)
        Fmt.GEMINI_SSE -> {
            val s = GeminiSse(input)
            // Gemini's rate comes from the first audio part's mimeType, so playback is set up only
            // after that part has been read.
            val rate = s.awaitFirst()                                           // commit the playback sample rate
            Audio(rate, s, conn)
        }
    }

    // ═══ lists (live) ═══

    /** Live Cartesia voices the key can use, fetched for `ar` and `en`,
     *  de-duplicated by id and sorted. Throws [LtError] on a non-2xx reply. */
    fun cartesiaVoices(key: String): List<Voice> {
        // Each language is a separate GET, and a non-2xx reply throws, so one failing language
        // fails the whole list.
        fun fetch(language: String): List<Voice> {
            val result = LtHttp.request(
                cartesiaVoicesUrl() + "&language=" + language,
                "GET",
                mapOf(
                    "Authorization" to "Bearer $key",
                    "Cartesia-Version" to CARTESIA_VERSION,
                    "User-Agent" to UA,
                ),
                null,
            )
            if (result.code !in 200..299) throw httpError(result.code, result.body)
            return parseCartesiaVoices(result.body)
        }
        // distinctBy keeps the first copy, so a voice returned for both languages keeps its entry
        // from the ar call. Sorting by lang puts ar voices before en, each group sorted by name.
        val voices = (fetch("ar") + fetch("en"))
            .distinctBy { it.id }
            .sortedWith(compareBy({ it.lang }, { it.name }))
        return voices
    }

    /** Parses Cartesia's voice list (a bare array or `{data: [...]}`), keeping
     *  Arabic and English voices; empty on malformed input. */
    fun parseCartesiaVoices(json: String): List<Voice> = try {
        val root = JsonParser.parseString(json)
        // The list is either the root array or the object's data array; an object without data
        // gives an empty list.
        val data = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("data") ?: JsonArray()
        data.mapNotNull {
            val o = it.asJsonObject
            val id = o["id"]?.asString ?: return@mapNotNull null
            // Entries without an id or a language are dropped.
            val language = o["language"]?.asString ?: return@mapNotNull null
            // Only the first two characters count, so "en-GB" becomes "en".
            val prefix = language.take(2)
            if (prefix != "ar" && prefix != "en") return@mapNotNull null
            // The name falls back to the id.
            val label = o["name"]?.asString ?: id
            Voice(id, label, prefix)
        }.sortedWith(compareBy({ it.lang }, { it.name }))
    } catch (_: Exception) { emptyList() }

    fun cartesiaVoicesUrl(): String = "https://api.cartesia.ai/voices?limit=100"

    /** Warm-up: a cheap GET (no TTS) to the host [request] targets, so the
     *  connection is warm before the first real request. Failures of the GET
     *  itself are ignored; an id [request] doesn't know throws [LtError]. */
    @Throws(LtError::class, IOException::class)
    fun warmUp(id: String, key: String, model: String) {
        // For an unknown id, e is null and the voice is ""; request still decides whether the id
        // is supported, and its throw is not caught.
        val e = engine(id)
        // Warm the same host [request] targets.
        val resolved = request(id, "x", Cfg(key = key, model = model, voice = e?.voices?.firstOrNull()?.id ?: ""))
            .url.substringAfter("https://").substringBefore('/')
        // Gemini is warmed with a GET on the model's own path under the host taken from request's
        // URL; any other engine gets a GET on /.
        val url = when (id) {
            "gemini" -> "https://$resolved/v1beta/models/$model"
            else -> "https://$resolved/"
        }
        // openConnection does not contact the host; the exchange happens when responseCode is
        // read.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Short 5 s timeouts keep a warm-up from holding the caller for long.
            conn.connectTimeout = 5_000; conn.readTimeout = 5_000; conn.requestMethod = "GET"
            // Only Gemini gets the key on this GET; other hosts get no credentials.
            if (id == "gemini") conn.setRequestProperty("x-goog-api-key", key)
            conn.setRequestProperty("User-Agent", UA)
            // Drain the reply to finish the exchange.
            (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
        } catch (_: Exception) { /* best-effort */ }
    }

    // ═══ shared helpers ═══

    private const val UA = "BralaVanDroid-Lightning/1.5"
    /** Pinned API version sent as Cartesia-Version. */
    const val CARTESIA_VERSION = "2026-08-14"

    /** Translate an HTTP status into our error type; a 429/402 carries
     *  Gemini's retryDelay as `[retry Ns]`, and a 403 whose message mentions
     *  credits, spending limit, billing or quota is QUOTA rather than KEY. */
    fun httpError(status: Int, body: String): LtError {
        // When the extracted message is blank, up to 160 characters of the raw body stand in for
        // it.
        val clean = LtHttp.errorMessage(body).ifBlank { body.take(160) }
        // Order matters: the 403 quota test must come before the general 401/403 KEY branch, and
        // the terms test only sees statuses not handled above. For example, a 403 with "Spending
        // limit reached" becomes QUOTA "403 Spending limit reached".
        return when {
            status == 403 && clean.contains(Regex("(?i)credits|spending limit|billing|quota")) ->
                LtError(LtError.Kind.QUOTA, "$status $clean".trim())
            status == 401 || status == 403 -> LtError(LtError.Kind.KEY, "$status $clean".trim())
            status == 429 || status == 402 -> {
                // retryDelay is searched for in the raw body, so "retryDelay": "37s" gives the
                // detail "429 <message> [retry 37s]", which markExhausted turns into a 37 s
                // cooldown.
                val delay = Regex("\"retryDelay\"\\s*:\\s*\"(\\d+)s\"").find(body)
                val retry = if (delay != null) " [retry ${delay.groupValues[1]}s]" else ""
                LtError(LtError.Kind.QUOTA, "$status $clean$retry".trim())
            }
            // Since nextModel rejects details containing "terms", Gemini fallback throws such an
            // error instead of trying another model, unless it is a 503 and so counts as an
            // overload.
            body.contains("terms") -> LtError(LtError.Kind.HTTP, "$status terms: $clean")
            else -> LtError(LtError.Kind.HTTP, "$status $clean".trim())
        }
    }

}
