package com.privarix.app.lightning

/**
 * Device-side parser for the assistant's own commands: maps a transcript to an
 * [LtCall] (tool name + arguments), or null when it is not a self command.
 * Matching runs on text normalized by [norm].
 */
object LtSelfParse {

    private val VERB_CHANGE = V("sv3")
    private val PROVIDERS = V("sv4")

    private fun args(vararg pairs: Pair<String, String?>): com.google.gson.JsonObject {
        val o = com.google.gson.JsonObject()
        // Null or blank values are dropped rather than sent as empty strings, so callers can pass
        // optional arguments freely.
        for ((k, v) in pairs) if (!v.isNullOrBlank()) o.addProperty(k, v.trim())
        return o
    }

    /** True when the pattern occurs anywhere in the text. */
    private fun has(t: String, pattern: String): Boolean =
        java.util.regex.Pattern.compile(pattern).matcher(t).find()

    /** Removes every pattern (repeated until the text no longer changes) and collapses whitespace. */
    private fun strip(t: String, vararg patterns: String): String {
        // The padding spaces let patterns anchored on a space also match at the very start and end
        // of the text.
        var out = " $t "
        for (p in patterns) {
            val pattern = java.util.regex.Pattern.compile(p)
            // Replacing until nothing changes removes matches that only appear after an earlier
            // removal, such as overlapping repeats.
            while (true) {
                val next = pattern.matcher(out).replaceAll(" ")
                if (next == out) break
                out = next
            }
        }
        return out.replace(Regex("""\s+"""), " ").trim()
    }

    fun norm(s: String): String = s.lowercase()
        .replace(Regex("[\u064B-\u0652\u0640]"), "") // tashkeel + tatweel
        .replace(Regex(V("sv0")), V("sv1"))
        .replace('ى', 'ي').replace('\u0629', 'ه')                             // ى→ي, ة→ه
        .replace(Regex(V("sv2")), " ")
        .replace(Regex("""\s+"""), " ").trim()

    /**
     * Parse a transcript into a self-command call, or null.
     */
    fun parse(text: String): LtCall? {
        val t = norm(text)
        if (t.isEmpty()) return null
        // The playback check runs before every other rule, so a transcript that also mentions a
        // voice or model is still routed to playback.
        youtube(t)?.let { return it }

        // 1 — Voice list.
        val listGate = has(t, V("sv5"))
        if (listGate && has(t, V("sv6")) && has(t, V("sv7"))) {
            val engine = LtVoiceList.engineIn(t)
            return LtCall("list_voices", if (engine == null) args() else args("engine" to engine))
        }
        // 1b — A short utterance with a number after a voice list picks that voice.
        if (LtVoiceList.lastList.isNotEmpty()) {
            val number = LtVoiceList.numberIn(t)
            // The 12-character limit on normalized text keeps longer sentences that happen to
            // contain a number from being read as a voice pick.
            if (number != null && t.length <= 12) {
                // toInt() drops any fraction, so a number of 3.0 becomes the name "3".
                return LtCall("set_voice", args("name" to number.toInt().toString()))
            }
        }

        // 2 — Preview.
        if (listGate && has(t, V("sv8"))) {
            val name = strip(t, V("sv9"), V("sv10"))
            return LtCall("preview_voice", args("name" to name))
        }

        // 3 — Voice set / switch.
        if (has(t, VERB_CHANGE) && has(t, V("sv11")) && !has(t, V("sv12"))) {
            // If nothing is left after stripping the verb and voice words, the check falls through
            // to the model and edition rules instead of setting a blank voice.
            val name = strip(t, VERB_CHANGE, V("sv13"), V("sv14"))
            if (name.isNotBlank()) return LtCall("set_voice", args("name" to name))
        }

        // 4 — Model list.
        if (has(t, V("sv15")) && has(t, V("sv16"))) {
            return LtCall("list_models", args("provider" to providerOf(t)))
        }

        // 5 — Model switch: provider and/or model name after the change verb.
        if (has(t, VERB_CHANGE) &&
            (has(t, V("sv17")) || has(t, "(^| )(" + PROVIDERS + ")( |\$)")) &&
            !has(t, V("sv18"))
        ) {
            val provider = providerOf(t)
            val model = strip(t, VERB_CHANGE, V("sv19", PROVIDERS))
            if (provider != null || model.isNotBlank()) {
                // Spaces become dashes, so a spoken "x 2" becomes the model name "x-2". A result
                // shorter than two characters is dropped.
                val dashed = model.replace(' ', '-')
                return LtCall("set_model", args("provider" to provider, "model" to (dashed.takeIf { it.length >= 2 })))
            }
        }

        // 6 — Edition.
        val edition = when {
            has(t, V("sv20")) -> "local"
            has(t, V("sv21")) -> "advanced"
            has(t, V("sv22")) -> "hybrid"
            else -> null
        }
        // An edition word alone is not enough; a change verb or the second gate must also be
        // present.
        if (edition != null && (has(t, VERB_CHANGE) || has(t, V("sv23"))))
            return LtCall("set_edition", args("edition" to edition))

        // 7 — Pace.
        if (has(t, V("sv24"))) {
            return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "normal"))
        }
        if (has(t, V("sv25"))) {
            return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "faster"))
        }
        if (has(t, V("sv26"))) {
            return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "slower"))
        }

        // 8 — Via-Reader toggle.
        if (has(t, V("sv27"))) {
            val value = if (has(t, V("sv28"))) "off" else "on"
            return LtCall("set_assistant_setting", args("setting" to "via_reader", "value" to value))
        }

        // 9 — Slow fallback.
        if (has(t, V("sv29"))) {
            val value = when {
                has(t, V("sv30")) -> "cartesia"
                has(t, V("sv31")) -> "phone"
                has(t, V("sv32")) -> "off"
                else -> null
            }
            if (value != null)
                return LtCall("set_assistant_setting", args("setting" to "slow_fallback", "value" to value))
        }

        // 10 — Speech recognition.
        if (has(t, V("sv33"))) {
            val value = when {
                has(t, V("sv34")) -> "groq"
                has(t, V("sv35")) -> "phone"
                has(t, V("sv36")) -> "auto"
                else -> null
            }
            if (value != null)
                return LtCall("set_assistant_setting", args("setting" to "speech_recognition", "value" to value))
        }

        // 11 — Settings query.
        if (has(t, V("sv37"))) {
            return LtCall("get_assistant_settings", args())
        }

        return null
    }

    /** The provider named in the text, or null. */
    fun providerOf(t: String): String? = when {
        has(t, V("sv38")) -> "gemini"
        has(t, V("sv39")) -> "openai"
        has(t, V("sv40")) -> "groq"
        else -> null
    }

    /**
     * YouTube playback command: the title, plus the channel when a channel
     * phrase is found (everything before that phrase is the title).
     */
    fun youtube(t: String): LtCall? {
        val firstAlt = has(t, V("sv41"))
        val required = has(t, V("sv42"))
        val secondAlt = has(t, V("sv43"))
        if (!required || !(firstAlt || secondAlt)) return null

        var title = strip(t, V("sv44"), V("sv45"), V("sv46"), V("sv47"))
        val padded = " $title"
        // The second channel pattern is tried only when the first one finds nothing.
        val match = Regex(V("sv48")).find(padded) ?: Regex(V("sv49")).find(padded)
        val channel: String
        if (match != null) {
            channel = match.groupValues.last().trim()
            // Everything before the channel phrase becomes the title.
            title = padded.substring(0, match.range.first).trim()
        } else {
            channel = ""
        }
        val cleaned = strip(title, V("sv50"))
        // The call is made only when at least a title or a channel remains.
        if (cleaned.isBlank() && channel.isBlank()) return null
        return LtCall("play_youtube_video", args("title" to cleaned, "channel" to channel))
    }
}
