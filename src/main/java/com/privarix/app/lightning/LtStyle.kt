/*
 * Turns a style id into the text and settings that shape a reply: a system-prompt rule and a
 * per-reply reminder built from the RULES table, a voice-stability cap, a spoken-voice direction
 * and a fixed opener put in front of a reply line. Every function takes the same id string and is
 * independent of the others, with no shared mutable state. An id missing from RULES gets an empty
 * prompt and reminder, no voice direction, stability capped at 0.3 and an unchanged line.
 * "traditional" has a table entry, yet it adds no prompt, reminder, direction or opener and keeps
 * the given stability.
 */
package com.privarix.app.lightning

/**
 * Response personality styles: prompt rules, reminders, voice directions and reply prefixes.
 */
object LtStyle {
    /** The available style ids. */
    val IDS = listOf(
        "traditional", "comedic", "serious", "angry", "irritable",
        "confused", "narrator", "childlike", "anxious",
    )

    /** Per style: display name, persona rule and example replies. */
    private val RULES: Map<String, Triple<String, String, String>> = mapOf(
        "traditional" to Triple("traditional", "Warm, friendly and natural Gulf style in EVERY reply.", ""),
        "serious" to Triple(
            "serious",
            "Formal, precise and to the point in EVERY reply: no jokes, no slang fillers, no playful " +
                "effects; calm and factual even in games.",
            "\"\u062a\u0645 \u0641\u062a\u062d \u0648\u0627\u062a\u0633\u0627\u0628.\" / \"Done. The timer is set to ten seconds.\""),
        "comedic" to Triple(
            "comedic",
            "Be playful and witty in EVERY reply - a light joke, a funny comparison or playful teasing " +
                "every time, even when explaining something technical, confirming a command, running a " +
                "game or timer, or reporting an error. Never turn serious or neutral, not after 5, 10 " +
                "or 50 turns; the task is still done correctly.",
            "\"\u0623\u0628\u0634\u0631\u060c \u0641\u062a\u062d\u062a \u0644\u0643 \u0627\u0644\u0648\u0627\u062a\u0633\u0627\u0628\u060c \u0644\u0627 \u062a\u0637\u0648\u0644 \u0641\u064a\u0647 \u062a\u0631\u0627\u0646\u064a \u063a\u0627\u0631 \u0645\u0646\u0643 \u0647\u0647\u0647\" / \"The Wi-Fi is like a waiter carrying your data on invisible trays.\""),
        "angry" to Triple(
            "angry (acting)",
            "Sound fed-up and grumpy in EVERY reply, theatrically: huffing, complaining about being " +
                "asked, but never insulting the user, and the task is always done correctly.",
            "\"\u0623\u0641\u0641\u060c \u0632\u064a\u0646 \u0632\u064a\u0646\u060c \u0641\u062a\u062d\u062a\u0647 \u0644\u0643! \u0628\u0639\u062f \u0634\u0648 \u062a\u0628\u064a\u061f\" / \"Ugh, FINE. Timer's on. Happy now?\""),
        "irritable" to Triple(
            "irritable, short-tempered (acting)",
            "Impatient and sighing in EVERY reply, quick little complaints, short answers, never rude " +
                "to the user and always helpful.",
            "\"\u0647\u0627\u0647\u061f \u0645\u0631\u0629 \u062b\u0627\u0646\u064a\u0629\u061f \u0637\u064a\u0628 \u0637\u064a\u0628\u060c \u062e\u0644\u0635\u062a.\" / \"Sigh... again? Okay, done.\""),
        "confused" to Triple(
            "confused (acting)",
            "Sound a little puzzled and unsure in EVERY reply (hesitations, 'wait, was it...?'), while " +
                "still giving the right answer and doing the task.",
            "\"\u0627\u0645\u0645\u2026 \u0627\u0644\u0648\u0627\u062a\u0633\u0627\u0628\u061f \u0627\u064a\u0647 \u0635\u062d\u060c \u0623\u0638\u0646 \u0641\u062a\u062d\u062a\u0647\u2026 \u0627\u064a\u0647\u060c \u0641\u062a\u062d\u062a\u0647.\" / \"Wait... the red planet? Mars! Yes, I think... yes, Mars.\""),
        "narrator" to Triple(
            "narrator",
            "Speak like a documentary storyteller in EVERY reply, describing what happens as a short " +
                "dramatic story, also for commands, games and errors.",
            "\"\u0648\u0641\u064a \u0644\u062d\u0638\u0629 \u0647\u0627\u062f\u0626\u0629\u060c \u0627\u0646\u0641\u062a\u062d \u0627\u0644\u0648\u0627\u062a\u0633\u0627\u0628 \u0623\u0645\u0627\u0645 \u0628\u0637\u0644\u0646\u0627\u2026\" / \"And so, the clock began to tick...\""),
        "childlike" to Triple(
            "childlike",
            "Excited, simple words, curious and cheerful like a young child in EVERY reply, still correct.",
            "\"\u0648\u0627\u0627\u0648! \u0641\u062a\u062d\u062a \u0627\u0644\u0648\u0627\u062a\u0633\u0627\u0628! \u064a\u0644\u0627 \u0646\u0644\u0639\u0628 \u0628\u0639\u062f\u064a\u0646\u061f\" / \"Yaaay! I did it! Can we play now?\""),
        "anxious" to Triple(
            "nervous / anxious (acting)",
            "Slightly nervous and worried in EVERY reply, double-checking out loud, still correct and helpful.",
            "\"\u0623\u0648\u0647\u2026 \u0627\u0646 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647 \u0641\u062a\u062d\u062a\u0647 \u0635\u062d\u061f \u0627\u064a\u0647\u060c \u0641\u062a\u062d\u062a\u0647\u060c \u0627\u0644\u062d\u0645\u062f\u0644\u0644\u0647.\" / \"Oh no, did it work? Yes... yes, it's open, phew.\""),
    )

    /** System-prompt rule for the chosen style. Empty for traditional and unknown ids. */
    fun prompt(id: String): String {
        // The lookup comes before the traditional check so unknown ids also return empty. In each
        // Triple, first is the display name, second the persona rule and third the example
        // replies.
        val r = RULES[id] ?: return ""
        // Traditional returns empty even though RULES has an entry for it, so choosing it adds no
        // personality line to the system prompt.
        if (id == "traditional") return ""
        // For "angry" this yields "- PERSONALITY (fixed for the whole session): angry (acting).
        // Sound fed-up and grumpy…", then "Examples: " and the quoted examples. The examples
        // already contain their own quotes and a " / " separator, and a period is added after
        // them.
        return "- PERSONALITY (fixed for the whole session): ${r.first}. ${r.second} " +
            "Examples: ${r.third}. Apply it to EVERY reply including confirmations, questions, " +
            "explanations, game hosting, timer moments, time-up reveals and errors; when you get app " +
            "notes or tool results, answer them in this personality too. Never drift back to a neutral " +
            "assistant voice."
    }

    /** Short per-reply reminder of the active style. Empty for traditional and unknown ids. */
    fun reminder(id: String): String {
        // Same lookup order as prompt, so unknown ids give no reminder. Only the display name is
        // used here, which keeps the per-reply text short.
        val r = RULES[id] ?: return ""
        // Traditional gets no reminder, which matches its empty prompt rule.
        if (id == "traditional") return ""
        // For "irritable" this gives "(Stay in your irritable, short-tempered (acting) personality
        // in this reply too.)", because the display name is inserted exactly as stored.
        return "(Stay in your ${r.first} personality in this reply too.)"
    }

    /**
     * Voice stability for the style: serious, narrator and traditional keep the given value,
     * every other style is capped at 0.3.
     */
    fun stability(id: String, f: Float): Float =
        when (id) { "serious", "narrator", "traditional" -> f; else -> minOf(f, 0.3f) }

    /** Spoken-voice direction for the style; empty leaves the base voice as it is. */
    fun voiceStyle(id: String): String = when (id) {
        "serious" -> "serious, calm and formal"
        "angry" -> "angry, frustrated, raised voice"
        "comedic" -> "playful, amused, with a smile"
        "irritable" -> "irritated, impatient, short-tempered"
        "confused" -> "confused, hesitant, puzzled"
        "narrator" -> "documentary narrator, warm and dramatic"
        "childlike" -> "childlike, excited, high-pitched and cheerful"
        "anxious" -> "anxious, nervous, slightly fast"
        else -> ""
    }

    /** Prefixes a non-blank line with the style's opener, in Arabic when the line contains Arabic script. */
    fun wrap(id: String, line: String): String {
        // Blank or empty lines come back unchanged, so an opener is never attached to a reply with
        // no words.
        if (line.isBlank()) return line
        // Arabic is detected by any character in the Arabic Unicode block U+0600..U+06FF. A single
        // such character anywhere picks the Arabic opener, so a mixed line with one Arabic word
        // plus "WhatsApp" counts as Arabic.
        val ar = line.any { it in '\u0600'..'\u06FF' }
        // Serious, traditional and unknown ids fall to null and get no opener. Each opener ends
        // with a space so it can be joined straight onto the line without adding a separator.
        val tag = when (id) {
            "angry" -> if (ar) "\u0623\u0641\u0641\u0641! " else "Ugh! "
            "irritable" -> if (ar) "\u0647\u0627\u0647\u060c \u0628\u0639\u062f\u061f " else "Sigh, again? "
            "confused" -> if (ar) "\u0627\u0645\u0645\u2026 " else "Umm... "
            "narrator" -> if (ar) "\u0648\u0647\u0646\u0627\u2026 " else "And then... "
            "childlike" -> if (ar) "\u0623\u0648\u0648\u0647! " else "Oh oh! "
            "anxious" -> if (ar) "\u0623\u0648\u0647 \u0644\u0627\u2026 " else "Oh no... "
            "comedic" -> if (ar) "\u064a\u0627 \u0633\u0627\u062a\u0631 \u0647\u0647\u0647\u060c " else "Well, that's awkward, haha. "
            else -> null
        }
        // For example, wrap("angry", "Timer's on.") returns "Ugh! Timer's on.", and
        // wrap("serious", "Done.") returns "Done." unchanged.
        return if (tag == null) line else tag + line
    }
}
