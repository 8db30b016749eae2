package com.privarix.app.lightning

// Watches the model's replies: when a reply ends in a short question to the
// user, the app can start the countdown itself and tell the model so through
// [note]. Offers ("another one?", "ready?") are not timed; a question that
// follows a user's request to play ([gameAsked]) is.
object LtAutoTimer {

    /** Default countdown length in seconds. */
    const val SECONDS = 10

    /** Phrasings that make a short question an offer to the user (another
     *  round, more explanation, small talk) rather than a question to answer. */
    private val OFFER = Regex("تبي|تبا|تبغى|تبغي|نكمل|مستعد|جاهز|ثاني|كمان|نلعب|نبدا|شلونك|شخبارك|وش تبي|اي لعبه|another|ready|want|shall we|continue|more|next one|how are you")

    /** Phrasings by which the user asks for a riddle, quiz or game.
     *  Matched against the text as normalised by LtSfx.Cues. */
    private val GAME_REQ = Regex("لغز|الغاز|اسالني|اسئلني|سؤال|مسابق|اختبرني|نلعب|لعبه|ثاني|riddle|quiz|trivia|ask me|let'?s play|another one")

    /** True when the user's message asks to play. */
    fun gameAsked(user: String): Boolean = GAME_REQ.containsMatchIn(LtSfx.Cues.norm(user))

    /** Fewest words a question needs — a one-word «طيب؟» is a bare
     *  acknowledgement, not an ask. */
    private const val ASK_MIN_WORDS = 3

    /** Is this reply a question the user can answer right now? */
    fun needs(reply: String): Boolean {
        // Trailing full stops, exclamation marks, spaces and Arabic commas are stripped first, so
        // "Ready? ." still ends on the question mark.
        val t = reply.trim().trimEnd('.', '!', ' ', '،')
        // Either the Latin or the Arabic question mark counts; the later one wins, so in "a? b؟"
        // the mark at index 4 is used.
        val i = maxOf(t.lastIndexOf('?'), t.lastIndexOf('؟'))
        if (i < 0) return false                                   // no question mark
        // more than four words after the last mark: the reply goes on past the question
        if (t.substring(i + 1).split(Regex("\\s+")).count { it.isNotBlank() } > 4) return false
        // the question is the last sentence before the mark
        val head = t.substring((Regex("[.!?؟\n]").findAll(t.substring(0, i)).lastOrNull()?.range?.last ?: -1) + 1, i)
        // Words are counted on the normalised text, the same form OFFER is matched against.
        val words = LtSfx.Cues.norm(head).split(Regex("\\s+")).count { it.isNotBlank() }
        return when {
            words < ASK_MIN_WORDS -> false   // bare acknowledgement
            // OFFER is only checked against the last sentence, so an offer earlier in the reply
            // does not stop a timer.
            OFFER.containsMatchIn(LtSfx.Cues.norm(head)) -> false   // an offer to the user, not an ask
            else -> true
        }
    }

    /** Context note for the model after the app started a timer on its own. */
    fun note(seconds: Int) =
        "APP NOTE (silent context - never read it aloud): you asked a question without " +
            "start_timer, so the app started a $seconds s ticking timer for it. Do not call " +
            "start_timer for this question; wait for the user's answer (right -> " +
            "stop_timer(result=correct)) or the TIME IS UP app event; then say انتهى الوقت " +
            "and reveal the answer."
}
