/*
 * Runs the voice-game side of the assistant: one countdown timer, a running score,
 * rock-paper-scissors judging, and the prompt text that tells the model how to use these tools.
 * start either begins the clock at once through run, or, when the Host is deferred, parks the
 * seconds in pendingSeconds until startPending is called after speech. run launches a coroutine
 * that sleeps until deadlineNs, then stops the tick, plays the buzzer and sends the time-up text
 * through the Host. stop, reset and a newer timer all change running or deadlineNs, which the
 * sleeping coroutine checks under the object's lock before it announces anything. Shared fields
 * are volatile for readers on other threads, while the methods that change the timer or score are
 * synchronized on the object.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object LtGames {

    const val AMBIENCE = "set_ambience"
    const val RPS = "rps_reveal"
    const val SCORE = "game_score"
    const val START_TIMER = "start_timer"
    const val STOP_TIMER = "stop_timer"
    const val TIMEOUT_EVENT = "APP EVENT - TIME IS UP (silent context from the app, not the user; never read this message, brackets or the word timer aloud). The buzzer already sounded. Start your reply NOW with exactly \"انتهى الوقت!\" (English: \"Time is up!\"), then reveal the correct answer, then offer the next round. Any answer the user gives from now on for this question does NOT count, even if it is right."
    /**
     * Spliced into prompt() between the intent rule and the games text, which is why it ends with
     * a space.
     */
    const val TIMER_RULE = "TIMERS (mandatory): whenever anything is timed - a riddle, quiz or trivia question, a speed challenge, \"you have N seconds\", \"عندك خمس ثواني\", a countdown - you MUST call start_timer(seconds=N, answer=...) in the same turn, right after saying it; never just announce a time without calling it, never count the seconds aloud and never use the tick effect for a game timer (start_timer ticks the real clock for the whole time). "

    val GAMES = listOf("riddle", "quiz", "multiple_choice", "rps", "guess_number", "twenty_questions", "word_chain", "trivia")

    /**
     * Callbacks through which the object reaches the audio side: fx plays an effect by id, tick
     * and stopTick drive the ticking clock, and timeout delivers the time-up text. When deferred
     * is true, start calls pending instead of tick, and the clock waits for startPending.
     */
    interface Host {
        fun fx(id: String)
        fun tick(seconds: Int)
        fun stopTick()
        fun timeout(event: String)
        val deferred: Boolean get() = false
        /** Called instead of tick() when deferred: the host should tick once speech ends. */
        fun pending(seconds: Int) {}
    }

    /**
     * When null, start fails with a no-timer message, and run, stop and reset skip every host call
     * through the safe-call operator.
     */
    @Volatile var host: Host? = null

    /**
     * Expected answer to the current question; appended to the time-up text when not blank and
     * copied to timeUpAnswer when the clock runs out.
     */
    @Volatile var answer = ""
        private set
    /**
     * True from start until time-up, stop or reset, including the deferred wait before the clock
     * has begun.
     */
    @Volatile var running = false
        private set
    /**
     * System.nanoTime value at which the clock ends, or 0 when no clock is ticking; the coroutine
     * keeps its own copy and compares the two to see whether it was replaced.
     */
    @Volatile var deadlineNs = 0L
        private set
    /**
     * Length of the most recently started timer, reported when a second start call is turned away.
     */
    @Volatile var lastSeconds = 0
        private set
    /**
     * Nonzero only while a deferred timer waits for startPending; cancelJob clears it.
     */
    @Volatile var pendingSeconds = 0
        private set
    /**
     * Not volatile: it is only read or written under the object's lock, including inside the
     * coroutine's synchronized block.
     */
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the scope, so later timers
     * can still launch; Dispatchers.Default runs the sleep loop off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Records the wall-clock millis when a clock ran out; start and reset set it back to 0.
     */
    @Volatile var timeUpAt = 0L
    @Volatile var timeUpAnswer = ""

    /**
     * Null, zero or negative input gives DEFAULT_SECONDS (12), and anything else is clamped to
     * 3..120, so 2 becomes 3 and 300 becomes 120.
     */
    fun seconds(word : Int?):Int {
        val s = word ?: 0
        return when {
            s <= 0 -> DEFAULT_SECONDS
            else -> s.coerceIn(3, 120)
        }
    }

    fun gameOn(now: Long = System.currentTimeMillis()): Boolean = LtUserIntent.gameAllowed(now)

    /**
     * Empty when the feature is off or there are no scenes, so the prompt gains nothing; otherwise
     * the scene names are joined with commas into the list offered for set_ambience.
     */
    fun ambiencePrompt(on: Boolean, scenes: Collection<String>): String =
        if (on && scenes.isNotEmpty()) "- AMBIENCE: set_ambience(scene) plays a quiet background loop under your voice until changed or 'off': " +
            scenes.joinToString(", ") +
            ". Use it when the user asks (\"play rain sounds\", \"cafe atmosphere\") or to set the scene of a story or game (a forest for an adventure, space for a sci-fi story, night for a scary story), and turn it off when the story or game ends or the user asks. In a story, CHANGE the ambience when the scene changes (forest -> castle -> haunted -> village...), and add story effects at their moment (door_creak, footsteps_wood, wind_howl, thunder_far, horse_gallop) - one or two per part, never every sentence."
        else ""

    /**
     * Empty when live is false; otherwise the intent rule, TIMER_RULE and the games text, each
     * starting with a dash.
     */
    fun prompt(live: Boolean): String = if (!live) "" else "- INTENT RULE (strict): start_timer, game_score, rps_reveal and games ONLY when the user explicitly asked for a timer (with a duration) or a game in their own words. Praise, thanks, greetings or chat (\"you're great\", \"مشكور\", \"زين\") are NEVER a reason for a timer, a game or a sound effect; then just reply. The app refuses these tools otherwise.\n- " +
        TIMER_RULE+
        "\n- GAMES: you can host games by voice: riddles, quiz, multiple choice (read 3-4 options A/B/C/D), rock-paper-scissors best of 3, guess the number (1-100, say higher/lower), 20 questions, word chain, trivia by category (sports, science, history, geography, movies, Arabic culture...). For a riddle or quiz question: first say the question (a suspense or question effect before it is great), then call start_timer(seconds=10-15 unless the user asks otherwise, answer=the answer) and stop talking - a real clock ticks and the user answers while it ticks. Right answer -> stop_timer(result=correct) (it plays the correct sound itself), then praise (applause fits). Wrong answer -> the wrong effect, short encouragement, the timer keeps ticking. When the time is up you get a TIME IS UP app event: the buzzer already played; start with \"انتهى الوقت!\" then reveal the answer. An answer given after the time ran out is NOT correct even if right: say the time was up. App events and notes are silent context - never read them or their brackets aloud. Never reveal the answer before the time is up or a right answer. Keep score with game_score (action=add, player=user or assistant; action=reset for a new game) and tell the score after each round. BE A LIVELY HOST: vary your reactions (never the same praise twice in a row), comment on the score after each round (\"2-1 لك، قربت تفوز!\"), and end each turn with a short follow-up question. TRIVIA / QUIZ / RIDDLES: for every question call quiz_question(question, answer, synonyms) FIRST, then ask it aloud and stop; the app judges his answer and sends an APP VERDICT - follow it. Rock-paper-scissors (FAIR, decided by the app): call rps_start at each round (the app locks its hand secretly), say \"اخترت، دورك\", then when the user says a hand call rps_reveal(user_hand) and announce the app_hand and result it returns. NEVER choose or name a hand yourself. Guess the number: number_start(min,max) then number_guess(guess) for every guess - the app keeps the secret. At the start of any other game call game_start; when you judge a quiz answer call answer_result(correct|wrong) - the app plays the sounds. Best of 3. Make games feel alive but tasteful: a hum_think before you guess, suspense_build or drumroll before a big reveal, crowd reactions scaled to the moment (clap_short for a small success, applause for a good one, crowd_cheer_big only for winning the whole game, crowd_aww for a near miss). Not every sentence: 1-2 effects per turn is usually right. EFFECTS MUST MATCH THE MOMENT (the app blocks wrong ones). WRONG: laugh / applause after you ask a question or a riddle; laugh when the user only greeted you or asked something plain; any laugh, cheer or applause while the timer ticks; applause before the user answered; effects on a neutral reply. RIGHT: suspense_build -> riddle -> start_timer (then silence); user answers right -> stop_timer(result=correct) then applause; time is up -> reveal the answer (no laugh); you tell a joke -> laugh right after the punchline; the user tells a joke -> laugh at the start of your reply; plain chat -> no effect. Every riddle, quiz or trivia question in a game gets start_timer in the same turn (if you forget, the app starts a 10 s timer and tells you)."

    @Synchronized
    fun start(seconds: Int?, answer0: String = ""): JsonObject {
        // The intent check comes first, so a refused call leaves all timer state untouched.
        if (!LtUserIntent.timerAllowed())
            return Lt.fail("REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally.")
        val n = this.seconds(seconds)
        val host = host ?: return Lt.fail("No timer available here; just wait for the answer.")
        // A deferred timer blocks a restart just as a running one does. The answer is only
        // replaced when none was known or the clock is still deferred, so a repeat call cannot
        // change the answer of a ticking question.
        if (running || pendingSeconds > 0) {
            // One question, one timer: a second call never restarts a running
            // or scheduled clock.
            if (answer0.isNotBlank() && (answer.isBlank() || pendingSeconds > 0)) answer = answer0
            return Lt.ok("A timer is already running (${remainingSec()} s left of $lastSeconds s) - it was NOT restarted. Do not call start_timer again for this question; wait for the user's answer or the time-up event.").apply {
                addProperty("seconds", lastSeconds)
                addProperty("seconds_left", remainingSec())
            }
        }
        // From here a fresh timer begins: record its answer and length, mark game activity, and
        // clear the previous time-up mark.
        answer = answer0
        lastSeconds = n
        touchGame()
        timeUpAt = 0L
        LtFxGate.lateUntil = 0L
        // Drops any leftover coroutine and zeroes pendingSeconds and deadlineNs before the new
        // clock is set.
        cancelJob()
        // Setting running during the deferred wait makes a repeat start get refused until
        // startPending runs the clock.
        if (host.deferred) {
            pendingSeconds = n
            running = true
            host.pending(n)
        } else run(n)
        // The reply wording depends on deferred: it says the clock starts when the model stops
        // speaking, not now.
        return Lt.ok("Timer of EXACTLY $n seconds ${if (host.deferred) "starts with a ticking clock as soon as you stop speaking" else "is ticking now"}. Tell the user it is $n seconds if you mention it (never another number). The user can answer while it ticks. Right answer: call stop_timer(result=correct) and praise; wrong answer: play wrong and let them try again (the timer keeps going); when the $n s run out you get a TIME IS UP app event - then say انتهى الوقت and reveal the answer at once; answers after that do not count. Do not count the seconds aloud and do not call start_timer again for this question.").apply {
            addProperty("seconds", n)
        }
    }

    /**
     * Leaves running to the callers. Zeroing deadlineNs also makes a coroutine that has already
     * left its sleep loop see a mismatch and skip its time-up.
     */
    private fun cancelJob() {
        job?.cancel()
        job = null
        pendingSeconds = 0
        deadlineNs = 0L
    }

    /**
     * Both callers hold the object's lock, which the job and deadline writes here rely on.
     */
    private fun run(n: Int) {
        running = true
        // For n = 10 the deadline lies ten billion nanoseconds ahead; the Long literal keeps the
        // product from overflowing Int.
        deadlineNs = System.nanoTime() + n * 1_000_000_000L
        val d = deadlineNs
        host?.tick(n)
        job = scope.launch {
            // Sleep in slices of at most 50 ms until the deadline.
            while (true) {
                // Remaining time is recomputed on each pass, and the last slice waits only what is
                // left, so the loop ends at the deadline rather than after a fixed count of
                // slices.
                val ms = (d - System.nanoTime()) / 1_000_000
                if (ms <= 0) break
                delay(ms.coerceAtMost(50))
            }
            synchronized(LtGames) {
                // A stop, reset or newer timer changed the state: do not
                // announce this time-up.
                if (!running || deadlineNs != d) return@launch
                // State is cleared under the lock, but the host calls below run outside it, so a
                // slow callback does not hold up start or stop.
                running = false; job = null; deadlineNs = 0L
            }
            host?.stopTick()
            // The buzzer is passed through the effects gate before it is played.
            LtFxGate.trust("buzzer")
            host?.fx("buzzer")
            // Written after the buzzer and before the time-up text goes out.
            timeUpAt = System.currentTimeMillis()
            timeUpAnswer = answer
            // Same wording as TIMEOUT_EVENT, with the correct answer appended when one is known.
            host?.timeout("APP EVENT - TIME IS UP (silent context from the app, not the user; never read this message, brackets or the word timer aloud). The buzzer already sounded. Start your reply NOW with exactly \"انتهى الوقت!\" (English: \"Time is up!\"), then reveal the correct answer, then offer the next round. Any answer the user gives from now on for this question does NOT count, even if it is right." + if (answer.isBlank()) "" else " The correct answer: $answer.")
        }
    }

    /**
     * Whole seconds rounded up: with 2.1 s left, (2,100,000,000 + 999,999,999) / 1,000,000,000
     * gives 3, and a deadline already passed gives 0 through coerceAtLeast.
     */
    fun remainingSec(): Int = when {
        // Deferred: the clock has not started yet, report the full window.
        pendingSeconds > 0 -> pendingSeconds
        !running || deadlineNs <= 0 -> 0
        else -> (((deadlineNs - System.nanoTime()).coerceAtLeast(0) + 999_999_999L) / 1_000_000_000L).toInt()
    }

    @Synchronized
    fun reset() {
        cancelJob()
        running = false
        gameAt = 0L
        timeUpAt = 0L
        host?.stopTick()
        LtFair.reset()
    }

    @Synchronized
    fun stop(result: String): JsonObject {
        // Read before cancelJob clears pendingSeconds and deadlineNs, so the reply can still
        // report the time left.
        val wasRunning = running || pendingSeconds > 0
        val left = remainingSec()
        cancelJob()
        running = false
        host?.stopTick()
        // Matched case-insensitively: right and correct map to the correct effect and win to win,
        // but both play the correct sound; any other result stops the clock silently.
        val verdict = result.lowercase()
        val effect = when (verdict) {
            "right", "correct" -> "correct"
            "win" -> "win"
            else -> ""
        }
        if (effect.isNotEmpty()) {
            LtFxGate.praiseAt = System.currentTimeMillis()
            // Play the verdict sound through LtFair rather than directly on the host.
            host?.let { h -> LtFair.sound(if (effect == "win") "correct" else effect) { id -> h.fx(id) } }
        }
        // Works with no timer running too; the time left and the sound note appear only when a
        // timer was running or pending.
        return Lt.ok(
            if (wasRunning) "Timer stopped with $left s left" +
                (if (effect.isNotEmpty()) " (the $effect sound already played - do not play it again)" else "") + "."
            else "No timer was running.")
    }

    const val DEFAULT_SECONDS = 12

    /** Called once speech ends and the deferred timer may start ticking. */
    @Synchronized
    fun startPending() {
        val n = pendingSeconds
        if (n > 0) {
            pendingSeconds = 0
            run(n)
        }
        LtRealSounds.startPending()
    }

    /**
     * Name of the current game, set by scoreOp and used as the prefix of scoreLine.
     */
    @Volatile var game = ""
        private set
    /**
     * LinkedHashMap keeps players in first-added order, so the score line and the JSON list them
     * the same way every time.
     */
    private val score = LinkedHashMap<String, Int>()
    /**
     * Wall-clock millis of the last timer start, score change or RPS round; reset zeroes it.
     */
    @Volatile var gameAt = 0L
    fun touchGame() { gameAt = System.currentTimeMillis() }

    @Synchronized
    fun scoreOp(action: String, player: String, by: Int?, gameName: String = ""): JsonObject {
        touchGame()
        // A new game name clears the old score, except when the action is add, where the earlier
        // entries stay.
        if (gameName.isNotBlank() && gameName != game) { game = gameName; if (action != "add") score.clear() }
        // reset and new seed both players at 0; any other unknown action changes nothing and just
        // returns the current score.
        when (action.lowercase()) {
            "reset", "new" -> { score.clear(); score["user"] = 0; score["assistant"] = 0 }
            "add" -> {
                // A blank player counts as user, and me, ai or model count as assistant. A null by
                // adds 1, so two adds for user give user 2.
                val name = player.lowercase().ifBlank { "user" }
                val who = when (name) {
                    "me", "ai", "model" -> "assistant"; else -> name
                }
                score[who] = (score[who] ?: 0) + (by ?: 1)
            }
        }
        // Each player's points are also added as a JSON property named after the player.
        return Lt.ok(scoreLine()).apply {
            for ((who, pts) in score) addProperty(who, pts)
        }
    }

    @Synchronized
    fun scoreLine(): String {
        // For game rps with user 2 and assistant 1, this gives "rps: user 2, assistant 1".
        if (score.isEmpty()) return "No score yet."
        val p = if (game.isNotBlank()) "$game: " else ""
        return p + score.entries.joinToString(", ") { it.key + " " + it.value }
    }

    /** 'حجر'/'rock' -> rock, 'ورق'/'paper', 'مقص'/'scissors'. */
    fun hand(s0: String): String? {
        // Input is trimmed and passed through LtSfx.Cues.norm before matching.
        val h = LtSfx.Cues.norm(s0.trim())
        return when {
            // Checks run in order, so a string naming scissors wins over paper or rock words in
            // the same text. In the paper regex, \b makes word, sheet and leaf match only at a
            // word start.
            h.contains("مقص") || h.contains("scissor") -> "scissors"
            Regex("ورق|paper|\\bword|\\bsheet|\\bleaf").containsMatchIn(h) -> "paper"
            h.contains("حجر") || h.contains("صخر") || h.contains("rock") || h.contains("stone") -> "rock"
            else -> null
        }
    }

    /** Decide a round from both hands: the effect keyword to play and the verdict. */
    fun rps(user: String, mine: String): Pair<String, String>? {
        val u = hand(user) ?: return null
        val a = hand(mine) ?: return null
        // One effect per pair of hands, whoever played which; a tie plays
        // rps_<hand>_<hand>.
        val effect = when (setOf(u, a)) {
            setOf("rock", "scissors") -> "rps_rock_scissors"
            setOf("paper", "rock") -> "rps_rock_paper"
            setOf("scissors", "paper") -> "rps_scissors"
            else -> "rps_${u}_${u}"
        }
        // Each key beats its value: user rock against app scissors is win, and user rock against
        // app paper is lose.
        val beats = mapOf("rock" to "scissors", "scissors" to "paper", "paper" to "rock")
        val verdict = when {
            u == a -> "tie"
            beats[u] == a -> "win"
            else -> "lose"
        }
        return effect to verdict
    }

    /** Play the reveal now: the hand keyword, then the verdict sound. */
    fun rpsReveal(user: String, mine: String, play: (String) -> Unit): JsonObject {
        // A hand that cannot be read fails before any sound, gate change or score change.
        val (effect, verdict) = rps(user, mine)
            ?: return Lt.fail("Say the hands as rock, paper or scissors.")
        touchGame()
        // Let both reveal sounds through the effects gate.
        LtFxGate.trust(effect)
        LtFxGate.trust(when (verdict) { "win" -> "win"; "lose" -> "lose"; else -> "ding" })
        // A won round counts as a praise moment.
        if (verdict == "win") LtFxGate.praiseAt = System.currentTimeMillis()
        // The hand effect plays first, then win, lose, or ding for a tie, through the caller's
        // play function.
        play(effect)
        play(when (verdict) { "win" -> "win"; "lose" -> "lose"; else -> "ding" })
        // A tie leaves the score alone; otherwise the winner gets one point, and the game name
        // becomes rps without clearing earlier points, since the action is add.
        if (verdict != "tie") scoreOp("add", if (verdict == "win") "user" else "assistant", 1, "rps")
        return Lt.ok("Played: $effect then the ${if (verdict != "tie") "user's $verdict" else "tie"} sound - do not play them again. Result for the user: $verdict. Score: ${scoreLine()}. Now say it in a few lively words (e.g. who beat whom) and the score.").apply {
            addProperty("result", verdict)
        }
    }

}
