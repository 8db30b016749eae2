package com.privarix.app.lightning

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * ElevenLabs wire layer: this object only knows URLs, headers, bodies, and JSON shapes.
 */
object Eleven {
    const val BASE = "https://api.elevenlabs.io"
    const val MODEL_FLASH = "eleven_flash_v2_5"
    const val MODEL_MULTI = "eleven_multilingual_v2"
    // Used when no voice id is given.
    const val DEFAULT_VOICE = "JBFqnCBsd6RMkjVDRZzb"
    const val PCM_RATE = 22_050

    @Volatile
    var staleChecked = false

    val swapped = ConcurrentHashMap<String, String>()

    // Raw PCM at PCM_RATE, otherwise 64 kbps MP3.
    fun streamUrl(voice: String, pcm: Boolean): String {
        // A blank voice falls back to DEFAULT_VOICE; encoding keeps any unusual characters from
        // breaking the path.
        val id = URLEncoder.encode(voice.ifBlank { DEFAULT_VOICE }, "UTF-8")
        // The PCM format name must match PCM_RATE; changing one without the other mismatches
        // playback.
        val fmt = if (pcm) "pcm_22050" else "mp3_44100_64"
        return "$BASE/v1/text-to-speech/$id/stream?output_format=$fmt"
    }

    /**
     * Premade voices as (name, id) pairs, with separate male/female rosters.
     */
    val FREE_MALE = listOf("Eldrin" to "6WwXjDDEMyNmFG95zycZ", "Finley" to "fnYMz3F5gMEDGMWcH1ex", "Caleb" to "AaOhDHYJ1XLZk74lXhdE", "Lawrence" to "ktkP7Nsj67dw2zcplQYt")
    val FREE_FEMALE = listOf("Talia" to "OZ0L6eISlOejga3XjDFt", "Alicia" to "BFd5oBc2DDna33pSi4Gf", "Jade" to "g7LVvkPWALzPxOQbF6OE", "Elara" to "WQP7cQUF5aAS6Axh5yaa")
    val OLD_MALE = listOf("George" to "JBFqnCBsd6RMkjVDRZzb", "Daniel" to "onwK4e9ZLuTAKqWW03F9", "Brian" to "nPczCjzI2devNBz1zQrb", "Liam" to "TX3LPaxmHKxFdv7VOQHJ")
    val OLD_FEMALE = listOf("Sarah" to "EXAVITQu4vr4xnSDxMaL", "Alice" to "Xb7hH8MSUJpSbSDYk0k2", "Jessica" to "cgSgspJ2msm6clMCkdW9", "Matilda" to "XrExE9yKIg1WjnnlVkGX")

    /** Candidate stack for a single-gender feed: the same-gender free voice for this index,
     *  then one old-roster voice for the same index, with the refused id dropped. */
    fun freeCandidates(female: Boolean, index: Int, refused: String): List<Pair<String, String>> {
        val primary = if (female) FREE_FEMALE else FREE_MALE
        val siblings = if (female) OLD_FEMALE else OLD_MALE
        // floorMod keeps negative indexes in range, so index -1 picks the last voice of each
        // roster.
        val picked = listOf(primary[Math.floorMod(index, primary.size)],
            siblings[Math.floorMod(index, siblings.size)])
        // May return one or zero entries when the refused id matches; duplicate pairs are not
        // removed.
        return picked.filter { it.second != refused }
    }

    /**
     * The combined roster set is rebuilt on every call.
     */
    fun isFemale(id: String) = id in (FREE_FEMALE + OLD_FEMALE).map { it.second }.toSet() ||
        id in setOf("21m00Tcm4TlvDq8ikWAM", "EXAVITQu4vr4xnSDxLnA", "AZnzlk1XvdvUeBnXmlld", "MF3mGyEYCl7XYWbV9V3O")

    /** Open the streaming connection. Throws [LtError]; on 2xx returns (connection, body stream). */
    fun openStream(key: String, voice: String, body: String, pcm: Boolean): Pair<HttpURLConnection, InputStream> {
        val c = URL(streamUrl(voice, pcm)).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 20_000
                doOutput = true
                for ((k, v) in headers(key)) setRequestProperty(k, v)
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // On success the connection stays open and the caller owns it: it must close the
            // stream and disconnect.
            if (code in 200..299) return c to c.inputStream
            // The error body is read before disconnect; a missing error stream yields an empty
            // message.
            val msg = LtHttp.errorMessage(c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
            c.disconnect()
            when (code) {
                401 -> throw LtError(LtError.Kind.KEY, "401")
                429 -> throw LtError(LtError.Kind.QUOTA, "429")
                // These three codes fall through so the response message can decide between FORMAT
                // and KEY; 401 and 429 are decided by code alone.
                403, 400, 422 -> {}            // handled below (key vs format)
                else -> throw LtError(LtError.Kind.HTTP, "$code $msg")
            }
            // A message mentioning output_format/format means the requested audio format was
            // refused -> its own FORMAT kind; otherwise 403 is a key problem.
            val kind = when {
                // Any message containing "format" counts, so the first test only ever matches when
                // the second would too; a 400 or 422 saying "invalid format" is reported as
                // FORMAT, not KEY.
                msg.contains("output_format", ignoreCase = true) ||
                    msg.contains("format", ignoreCase = true) -> LtError.Kind.FORMAT
                code == 403 -> LtError.Kind.KEY
                else -> LtError.Kind.HTTP
            }
            throw LtError(kind, "$code $msg")
        } catch (e: LtError) {
            throw e
        } catch (_: UnknownHostException) {
            c.disconnect(); throw LtError(LtError.Kind.NET, "dns")
        } catch (e: IOException) {
            c.disconnect(); throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
        }
    }

    /** The voice catalog endpoint. */
    fun voicesUrl(): String = "$BASE/v1/voices"

    /**
     * Fetch the account's voices: `GET /v1/voices` returns `{"voices":[{voice_id,name,labels,category}]}`.
     * Throws [LtError]; returns a name-sorted list.
     */
    fun voices(key: String?): List<Voice> {
        // Blank keys fail before any network call.
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        val r = LtHttp.request(voicesUrl(), "GET", mapOf("xi-api-key" to key), null)
        when (r.code) {
            in 200..299 -> return parseVoices(r.body)
            401, 403 -> throw LtError(LtError.Kind.KEY, "${r.code}")
            429 -> throw LtError(LtError.Kind.QUOTA)
            else -> throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        }
    }

    fun parseVoices(json: String): List<Voice> {
        // A missing "voices" array gives an empty list, but non-object JSON throws from Gson.
        val arr = JsonParser.parseString(json).asJsonObject.getAsJsonArray("voices") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            // Entries without voice_id are dropped; a missing name falls back to the id.
            val id = o.get("voice_id")?.asString ?: return@mapNotNull null
            val labels = o.getAsJsonObject("labels")
            fun l(k: String) = labels?.get(k)?.asString?.takeIf { it.isNotBlank() }
            // Only non-blank labels join the detail, for example "en, british, male, premade".
            val detail = listOfNotNull(l("language"), l("accent"), l("gender"),
                o.get("category")?.asString.orEmpty().takeIf { it.isNotBlank() }).joinToString(", ")
            Voice(id, o.get("name")?.asString ?: id, detail)
        }.sortedBy { it.name.lowercase() }
    }

    /** A voice from the account's catalog. */
    data class Voice(val id: String, val name: String, val detail: String)

    // The render was refused for this voice: a 402, or a message about a library voice.
    fun libraryRefused(e: LtError) = e.detail.startsWith("402") || e.detail.contains("library voice", ignoreCase = true)
    // ...plus when the saved id itself is gone (404, or voice_not_found): both cases move on
    // to the next free voice, so one predicate covers them.
    fun tryNextFree(e: LtError) = libraryRefused(e) || e.detail.startsWith("404") || e.detail.contains("voice_not_found", ignoreCase = true)

    // The headers every render request sends.
    fun headers(key: String) = mapOf(
        "xi-api-key" to key,
        "Content-Type" to "application/json; charset=utf-8",
        "Accept" to "*/*",
    )

    /**
     * The POST body. `language_code` is only sent with the flash model.
     */
    fun body(text: String, model: String, stability: Float, speed: Float, language: String?): String {
        val o = JsonObject()
        o.addProperty("text", text)
        o.addProperty("model_id", model)
        /**
         * Any other model ignores the language argument entirely.
         */
        if (model == MODEL_FLASH && !language.isNullOrBlank()) o.addProperty("language_code", language)
        o.add("voice_settings", JsonObject().apply {
            // Out-of-range settings are clamped rather than rejected, so speed 1.5 is sent as 1.2.
            addProperty("stability", stability.coerceIn(0.0f, 1.0f))
            addProperty("similarity_boost", 0.75)
            addProperty("speed", speed.coerceIn(0.7f, 1.2f))
        })
        return o.toString()
    }
}
