/*
 * Tracks one game session, which counts as running from its start until ten idle minutes pass
 * after the last turn. User turns go through onUser: a stop phrase ends the game, a game request
 * starts or refreshes it, and the reply is judged against a stored quiz answer. Model replies go
 * through afterReply and onModel, which pick a sound cue and may start a timer. quiz stores an
 * answer and its synonyms and starts the LtGames timer, and judgeNow uses that answer once and
 * leaves a verdict note for the model's next request. The state lives in volatile fields, and the
 * methods that change it are synchronized on the object.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

object LtGameFlow {
    const val QUIZ_TOOL = "quiz_question"
    /**
     * Ten minutes, or 600,000 ms; isOn turns false once this much time has passed since
     * lastTurnAt.
     */
    const val IDLE_MS = 10 * 60_000L

    @Volatile var startedAt = 0L; private set
    @Volatile var lastTurnAt = 0L; private set
    /**
     * Time of the latest user turn; onModel compares it with verdictAt so that a reply to a turn
     * the app already judged gets no second verdict cue.
     */
    @Volatile private var turnAt = 0L
    @Volatile var verdictAt = 0L; private set
    @Volatile private var note: String? = null

    @Volatile var answer: String? = null; private set
    @Volatile var synonyms: List<String> = emptyList(); private set
    /**
     * Time the current question was stored; a later LtGames.timeUpAt means the timer ran out on
     * this question.
     */
    @Volatile private var quizAt = 0L
    // When set, `play` routes sounds here instead of the games host.
    @Volatile var sink: ((String) -> Unit)? = null

    // Equal, or for words of four letters or more, at most a quarter of the
    // longer length in edits apart (at least one edit).
    private fun close(a: String, b: String): Boolean {
        if (a == b) return true
        // Words shorter than four letters must match exactly. For example, "elephant" and
        // "elefant" have lengths 8 and 7, so the budget is 8/4 = 2, and their distance is 2, so
        // they count as close.
        if (minOf(a.length, b.length) < 4) return false
        val d = lev(a, b)
        val budget = maxOf(a.length, b.length) / 4
        return d <= if (budget < 1) 1 else budget
    }

    // Levenshtein distance with a single row.
    private fun lev(a: String, b: String): Int {
        // row[j] holds the distance from the first i letters of a to the first j letters of b.
        // diag keeps the previous row's value at j-1 before it is overwritten. For example,
        // lev("cat", "cut") is 1.
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var diag = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val above = row[j]
                row[j] = minOf(above + 1, minOf(row[j - 1] + 1, diag + if (a[i - 1] == b[j - 1]) 0 else 1))
                diag = above
            }
        }
        return row[b.length]
    }

    // Words that carry no meaning on their own, dropped from normalized answers.
    private val FILLER = setOf(
        "هو", "هي", "يمكن", "اعتقد", "اظن", "الجواب", "جوابي", "اقول",
        "it", "is", "the", "a", "an", "i", "think", "maybe", "answer", "my"
    )

    /**
     * Matches whole space-bounded words, optionally preceded by و or ف and then ال, so it only
     * works on text padded by normalize.
     */
    private fun words(vararg ss: String) =
        Regex("(?<=\\s)(?:[وف])?(?:ال)?(?:${ss.joinToString("|")})(?=\\s)")

    /**
     * Lets a spoken number word and a digit compare equal, so "three" and "3" both normalize to
     * "3".
     */
    private val AR_NUM = mapOf(
        "صفر" to "0", "واحد" to "1", "واحده" to "1", "اثنين" to "2", "اثنان" to "2",
        "ثنين" to "2", "ثلاث" to "3", "ثلاثه" to "3", "اربع" to "4", "اربعه" to "4",
        "خمس" to "5", "خمسه" to "5", "ست" to "6", "سته" to "6", "سبع" to "7", "سبعه" to "7",
        "ثمان" to "8", "ثمانيه" to "8", "تسع" to "9", "تسعه" to "9", "عشر" to "10", "عشره" to "10",
        "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "5",
        "six" to "6", "seven" to "7", "eight" to "8", "nine" to "9", "ten" to "10")

    // Phrases by which the user asks for a game.
    private val REQ = listOf(
        words("لعبه", "لعبات", "نلعب", "لغز", "الغاز", "مسابقه", "مسابقات", "تخمين", "خمن", "فزوره", "فوازير", "تريفيا", "كويز", "اسئله عامه", "تحدي"),
        Regex("حجر[ه]? ورق[ه]? مقص|حجر[ه]? مقص ورق[ه]?|صخره ورقه مقص"),
        Regex("(?<=\\s)(quiz|trivia|riddles?|let's play|lets play|play a game|rock paper scissors|guess the number|a game with me|game time)(?=\\s)"),
        Regex("^(?=.*(?:حجر|صخر))(?=.*ورق)(?=.*مقص)")
    )

    private val STOP = Regex("(?<=\\s)(وقف اللعبه|وقف|خلاص|بس خلاص|انهي اللعبه|خلصنا|طلعني|اطلع|انتهينا|stop|exit|quit|enough|end the game)(?=\\s)")

    private val WRONG = Regex("(?<=\\s)(غلط|خطا|خاطئه|اجابه خاطئه|للاسف|مو صح|ليس صحيح|غير صحيح|wrong|incorrect|not quite|unfortunately|nope)(?=\\s)")
    private val RIGHT = Regex("(?<=\\s)(صح|صحيح|اجابه صحيحه|احسنت|برافو|ممتاز|كفو|عفيه|شاطر|بالضبط|correct|right answer|well done|bravo|exactly|you got it)(?=\\s)")

    /**
     * A negated "correct", as in "not correct", makes verdict count the head as wrong even though
     * RIGHT also matches.
     */
    private val NEG_RIGHT = Regex("(?<=\\s)(مو|مب|ليس|غير|not) (صح|صحيح|correct|right)(?=\\s)")
    private val GAMEOVER_WIN = Regex("فزت باللعبه|فزت بالتحدي|انت الفائز|الفوز لك|بطل اللعبه|you won the game|you are the winner|you win the game")
    private val GAMEOVER = Regex("انتهت اللعبه|خلصت اللعبه|نهايه اللعبه|فزت انا باللعبه|game over|that's the end of the game")

    /**
     * With a last turn at t, the game is on at t+599,999 and off at t+600,000. If startedAt is 0,
     * it is off at any time.
     */
    fun isOn(now: Long = System.currentTimeMillis()): Boolean = startedAt > 0 && now - lastTurnAt < IDLE_MS

    @Synchronized
    fun start(now: Long = System.currentTimeMillis()) {
        val fresh = !isOn(now)
        if (fresh) startedAt = now
        lastTurnAt = now
        LtUserIntent.gameAt = now
        if (fresh) {
            // Start clean at a new game: a previous round's tokens or answer
            // must not carry into this one.
            LtFair.reset(); answer = null; play("hype")
        }
    }

    @Synchronized
    fun end() { startedAt = 0; lastTurnAt = 0; answer = null; LtUserIntent.gameAt = 0; LtGames.reset() }

    @Synchronized
    fun onUser(t: String, now: Long = System.currentTimeMillis(), judge: Boolean = true) {
        turnAt = now
        // Text that both asks to stop and asks for a game does not end the game. The request
        // branch below then keeps it going instead.
        if (isOn(now) && stopAsked(t) && !request(t)) { end(); return }
        if (request(t)) start(now)
        // While no game is on, a turn changes nothing except turnAt.
        if (!isOn(now)) return
        lastTurnAt = now
        LtUserIntent.gameAt = now
        // Without judging, the turn only keeps the game going.
        if (!judge) return
        judgeNow(t, now)
    }

    // Normalized text with only letters, digits, apostrophes and single spaces,
    // padded with a space on both ends so the word patterns match at the edges.
    private fun normalize(t: String) = LtSfx.Cues.norm(t)
        .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
        .replace(Regex("\\s+"), " ").trim().let { " $it " }

    // Answer words: number words become digits, a leading "ال" is dropped from
    // longer words, and filler words are removed.
    fun normAns(t: String): List<String> {
        // Example: "It is three" becomes "it", "is", "3", and the filler filter then leaves ["3"].
        val words = normalize(t).trim().split(" ").filter { it.isNotBlank() }
        return words
            .map { w ->
                AR_NUM[w] ?: AR_NUM[w.removePrefix("ال")]
                ?: w.removePrefix("ال").takeIf { it.length > 2 } ?: w
            }
            .filter { it !in FILLER }
    }

    // Whether the user's words match the answer or one of its synonyms: equal,
    // close once spaces are dropped, or every answer word close to a user word.
    fun matches(user: String, ans: String, syn: List<String> = emptyList()): Boolean {
        val u = normAns(user); if (u.isEmpty()) return false
        val joined = u.joinToString(" ")
        return (listOf(ans) + syn).any { raw ->
            val c = normAns(raw); if (c.isEmpty()) return@any false
            val cj = c.joinToString(" ")
            // Example: answer "New York" and user "it is new york city". The joined texts differ,
            // and "newyorkcity" against "newyork" is 4 edits apart with a budget of 2. Each answer
            // word still finds a user word, so the result is true, and extra user words do not
            // prevent a match.
            joined == cj ||
                close(joined.replace(" ", ""), cj.replace(" ", "")) ||
                c.all { w -> u.any { close(it, w) } }
        }
    }

    // Judges the user's reply against the stored quiz answer and leaves a
    // verdict note for the model.
    @Synchronized
    fun judgeNow(t: String, now: Long = System.currentTimeMillis()) {
        // quiz sets the answer and this method clears it, so each question is judged at most once.
        val ans = answer ?: return
        if (t.isBlank()) return
        // Timed out, not answered: speaking after the buzzer must not buy the point.
        if (LtGames.timeUpAt > quizAt) { answer = null; return }
        val right = matches(t, ans, synonyms)
        // The answer is cleared before the sounds and scoring run, so a second reply to the same
        // question is not judged.
        answer = null
        verdictAt = now
        // A judged answer stops the running timer.
        if (LtGames.running || LtGames.pendingSeconds > 0) LtGames.stop("cancel")
        if (LtFair.gameSounds) LtReact.verdict(right)
        if (right) LtGames.scoreOp("add", "user", 1, "quiz")
        // The note reaches the model through withNote or takeNote, and afterReply clears it after
        // the reply.
        note = (if (right) "[APP VERDICT: the user's answer is CORRECT (answer: $ans). The correct sound already played. Praise briefly, give the score, then the next question with $QUIZ_TOOL.]"
        else "[APP VERDICT: the user's answer is WRONG (correct answer: $ans). The wrong sound already played. Tell him kindly and give the right answer, then the next question with $QUIZ_TOOL.]")
    }

    // An "rps_" cue from the model starts the game or keeps it going; true when
    // it started a new one.
    @Synchronized
    fun modelRevealed(cue: String, now: Long = System.currentTimeMillis()): Boolean {
        // For example, "rps_rock:x" counts. Unlike start, a new game started here resets nothing
        // and plays no sound.
        if (!cue.substringBefore(':').startsWith("rps_")) return false
        val fresh = !isOn(now)
        if (fresh) startedAt = now
        lastTurnAt = now
        LtUserIntent.gameAt = now
        return fresh
    }

    // After each model reply: clears the note, reacts to the reply and starts a
    // timer when the reply needs one.
    fun afterReply(reply: String) {
        // Cleared first, so a verdict note applies to one model request only.
        note = null
        LtReact.noteReply(reply)
        if (!isOn()) return
        onModel(reply)
        val amount = LtGames
        // Starts a 15-second timer only when none is running or pending and LtAutoTimer.needs
        // accepts the reply. It passes the current answer, or an empty string when there is none.
        if (!amount.running && amount.pendingSeconds == 0 && LtAutoTimer.needs(reply)) {
            amount.start(15, answer.orEmpty())
        }
    }

    @Synchronized
    fun onModel(reply: String, now: Long = System.currentTimeMillis()): String? {
        if (!isOn(now) || reply.isBlank()) return null
        lastTurnAt = now
        val t = normalize(reply)
        val cue = when {
            GAMEOVER_WIN.containsMatchIn(t) -> "victory_jingle"
            GAMEOVER.containsMatchIn(t) -> "game_over"
            // A turn the app already judged gets no verdict from the reply.
            verdictAt >= turnAt && turnAt > 0 -> null
            else -> verdict(reply)
        }
        // When game sounds are off, "correct" and "wrong" fall through to play, which drops them
        // and logs the drop.
        if (cue == "correct" && LtFair.gameSounds) LtReact.verdict(true)
        else if (cue == "wrong" && LtFair.gameSounds) LtReact.verdict(false)
        else if (cue != null) play(cue)
        return cue
    }

    // Verdict read from the first two sentences of a reply: "wrong", "correct",
    // or null when neither or both are found.
    fun verdict(reply: String): String? {
        // The split point follows each end mark, so the first two pieces are the first two
        // sentences. For "Not correct! It is Paris. Next…", the head holds the first two,
        // NEG_RIGHT matches, and the result is "wrong". A head with both a right and a wrong
        // phrase gives null.
        val head = normalize(Regex("(?<=[.!?؟،\n])").split(reply).take(2).joinToString(" "))
        val wrong = WRONG.containsMatchIn(head) || NEG_RIGHT.containsMatchIn(head)
        val right = RIGHT.containsMatchIn(head) && !NEG_RIGHT.containsMatchIn(head)
        return when {
            wrong && !right -> "wrong"
            right && !wrong -> "correct"
            else -> null
        }
    }

    /**
     * Returns the note once and clears it.
     */
    fun takeNote(): String? = note.also { note = null }

    /**
     * Appends the note on a new line but leaves it stored until afterReply or takeNote clears it.
     */
    fun withNote(user: String): String {
        val n = note ?: return user
        val merged = "$user\n$n"
        return merged
    }

    fun request(t: String): Boolean {
        val s = normalize(t)
        return REQ.any { it.containsMatchIn(s) }
    }

    fun stopAsked(t: String) = STOP.containsMatchIn(normalize(t))

    @Synchronized
    fun quiz(question: String, ans: String, syn: List<String>, seconds: Int?): JsonObject {
        // A question is refused unless a game is already on, which only happens after a user
        // request or an rps_ cue.
        if (!isOn()) return Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        if (ans.isBlank()) return Lt.fail("Give the answer too.")
        // The answer stays with the app, which judges the user's reply itself.
        this.answer = ans
        quizAt = System.currentTimeMillis()
        this.synonyms = syn.filter { it.isNotBlank() }
        // Storing the question counts as a game turn.
        lastTurnAt = System.currentTimeMillis()
        // The timer defaults to 15 seconds, and its "result" text is appended to the reply.
        val timer = LtGames.start(seconds ?: 15, ans)
        return Lt.ok("Stored. Now ask exactly this question aloud and stop talking: $question . The app judges his answer itself and tells you the verdict. " + (timer.get("result")?.asString ?: ""))
    }

    fun play(id: String) {
        // Every sound is dropped while game sounds are off, including the "hype" that start plays.
        if (!LtFair.gameSounds) { LtFxLog.add("drop $id: game sounds off"); return }
        LtFxLog.add("game $id")
        // The app vouches for this sound itself.
        LtFair.markTrusted(id); LtFxGate.trust(id)
        // Routed to the sink when set, otherwise to the games host.
        sink?.invoke(id) ?: LtGames.host?.fx(id)
    }
}
