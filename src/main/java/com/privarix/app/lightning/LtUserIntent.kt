package com.privarix.app.lightning

object LtUserIntent {
    @Volatile var timedGameAt = 0L
    @Volatile var timerAt = 0L
    @Volatile var gameAt = 0L
    @Volatile var soundAt = 0L

    /** How long a sound the user named stays playable. */
    const val ASKED_MS = 90_000L

    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    const val TIMER_WINDOW = 2 * 60 * 1000L
    // How long a timed-game request keeps timers allowed.
    const val GAME_WINDOW = 15 * 60 * 1000L

    @Volatile var storyFx = true

    const val REFUSED_TIMER =
        "REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; " +
        "only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally."
    const val REFUSED_GAME =
        "REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally."
    const val REFUSED_FX =
        "REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally."

    // Clock-like sound ids that are only allowed around timers and games.
    private val CLOCKISH = setOf("ding", "buzzer", "time_up", "timeup", "wrong_buzzer")

    /**
     * Timer, timed-game and sound stamps are set before LtGameFlow and LtReact see the message, so
     * checks they run in the same call already see the fresh request time.
     */
    fun userSaid(user: String, now: Long = System.currentTimeMillis(), direct: Boolean = true) {
        lastUser = user
        lastUserAt = now
        if (timer(user)) timerAt = now
        if (timedGame(user)) timedGameAt = now
        // Only direct messages reach LtRealSounds and LtMemory. Indirect text still updates
        // lastUser and every request stamp.
        if (direct) LtRealSounds.onUser(user)
        LtGameFlow.onUser(user, now, direct)
        // Direct messages are reacted to and remembered; other text is only noted.
        if (direct) {
            LtReact.onUser(user, now)
            LtMemory.remember(user)
        } else {
            LtReact.noteUser(user, now)
        }
        if (sound(user)) soundAt = now
        if (LtStory.asked(user)) LtStory.start(now)
    }

    /** May the sound `id` play right now? */
    fun mayPlay(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // Surrounding colons are trimmed, so ":ding:" and "ding" match the same id. A blank id
        // never plays.
        val clean = id.trim(':').trim()
        if (clean.isEmpty()) return false
        // A reaction LtReact has already allowed.
        if (LtReact.allowed(clean, now)) return true
        // A sound the user named in the last message, within ASKED_MS.
        if (lastUserAt > 0 && now - lastUserAt < ASKED_MS &&
            runCatching { LtSfx.namedIn(clean, lastUser) }.getOrDefault(false)) return true
        // During an active game, gameplay feedback and clocks outrank any model/override
        // question. The fair-play toggles still decide whether these sounds may exist at all.
        if (LtGameFlow.isOn(now)) {
            // Inside a game, the fair-play switch alone decides game and clock sounds, and the
            // trust check below is never reached for them.
            if (LtFair.isGameSound(clean) || LtSfx.CLOCKS.contains(clean) ||
                clean.startsWith("tick") || clean == "timer_end") return LtFair.gameSounds
        }
        // Outside a game, a trusted game sound still needs gameAllowed, which is the same as
        // LtGameFlow.isOn, so it only plays when the game-sounds switch is on and a game is
        // running.
        if (LtFair.isGameSound(clean) && LtFair.trusted(clean, now)) {
            return LtFair.gameSounds && gameAllowed(now)
        }
        // Clock sounds are allowed by a timer or a timed game rather than by story effects, so a
        // running story never keeps a ticking or buzzer sound alive on its own.
        val clock = LtSfx.CLOCKS.contains(clean) || clean in CLOCKISH || clean.startsWith("tick")
        if (clock) {
            // A recent timer/time-challenge request, a running timer, an active game, or the
            // few seconds right after a timer ends; otherwise clock sounds stop.
            val justEnded = LtGames.running || LtGames.pendingSeconds > 0 ||
                now - LtGames.timeUpAt < 5_000L
            if (timerAllowed(now) || justEnded) return true
        } else {
            // Contextual sounds, else story effects.
            if (LtReact.contextAllows(clean, now)) return true
            if (fxAllowed(now)) return true
        }
        return false
    }

    /** May the model trigger a timer or time limit now? */
    fun timerAllowed(now: Long = System.currentTimeMillis()) =
        LtGameFlow.isOn(now) ||
            timerAt > 0 && now - timerAt < TIMER_WINDOW ||
            timedGameAt > 0 && now - timedGameAt < GAME_WINDOW

    /** May the model run a game now? */
    fun gameAllowed(now: Long = System.currentTimeMillis()) = LtGameFlow.isOn(now)
    fun fxAllowed(now: Long = System.currentTimeMillis()) = storyFx && LtStory.on

    fun game(user: String) = GAME.containsMatchIn(normalize(user))
    fun sound(user: String) = SOUND.containsMatchIn(normalize(user))

    /**
     * Both tests need a duration. "set a timer" alone fails, and so does "in two hours" without a
     * reminder or return word. "remind me in 5 minutes" passes the first test.
     */
    fun timer(user: String): Boolean {
        val s = normalize(user)
        // An explicit timer word together with a duration.
        if (TIMER.containsMatchIn(s) && DURATION.containsMatchIn(s))
            return true
        // A concrete wait with a reminder/return word is a timer request:
        // "ping me in two hours".
        return CONCRETE.containsMatchIn(s) && WAITING.containsMatchIn(s)
    }

    /** A game in which answers must arrive inside a stated amount of time. */
    fun timedGame(user: String): Boolean {
        val s = normalize(user)
        val timeLimited = TIME_LIMIT.containsMatchIn(s) || CONCRETE.containsMatchIn(s)
        return GAME_NOUN.containsMatchIn(s) && timeLimited
    }

    /**
     * This clears the stamps, the last message, the game flow and reactions. It leaves storyFx and
     * LtStory as they are.
     */
    fun reset() {
        LtGameFlow.end(); LtReact.reset(); timedGameAt = 0L; timerAt = 0L; gameAt = 0L; soundAt = 0L
        lastUser = ""; lastUserAt = 0L
    }

    /** The last thing the user said. */
    @Volatile var lastUser = ""; @Volatile var lastUserAt = 0L

    /**
     * Every pattern is written for text that has passed LtSfx.Cues.norm and been lowercased, so
     * the Arabic spellings appear in that normalized form.
     */
    private fun normalize(s: String) = LtSfx.Cues.norm(s).lowercase()

    /**
     * "a" and "an" count as numbers, so "an hour" and "a minute" are concrete spans. Inside
     * CONCRETE, "\b" does not mark a boundary before Arabic letters, so Arabic words can match
     * mid-word.
     */
    private const val NUMW =
        "[0-9٠-٩]+|وحده|واحده|واحد|ثلاث|ثلاثه|اربع|اربعه|خمس|خمسه|ست|سته|سبع|سبعه|ثمان|تسع|عشر|عشره|عشرين|ثلاثين|ربع|نص|" +
        "one|two|three|four|five|six|seven|eight|nine|ten|fifteen|twenty|thirty|a|an"

    private val TIMER = Regex(
        "مؤقت|موقت|تايمر|عد تنازلي|نبهني بعد|ذكرني بعد|" +
            "\\btimer\\b|\\bcountdown\\b|\\bcount down\\b|\\bremind me in\\b|\\balert me in\\b"
    )

    private val CONCRETE = Regex(
        "(?:\\b|^)(?:$NUMW)\\s*(?:ثانيه|ثواني|دقيقه|دقايق|دقايق|ساعه|ساعات|seconds?|secs?|minutes?|mins?|hours?)|" +
        "دقيقتين|ثانيتين|ساعتين|دقيقتن"
    )

    private val DURATION = Regex(
        "[0-9٠-٩]+|ثانيه|ثواني|ثانيتين|دقيقه|دقايق|بعد ساعه|بعد دقيقه|دقائق|دقيقتين|" +
            "ساعه|ساعات|نص ساعه|ربع ساعه|\\bseconds?\\b|\\bminutes?\\b|\\bhours?\\b|\\bsecs?\\b|\\bmins?\\b"
    )
    private val GAME = Regex(
        "لغز|الغاز|مسابقه|مسابقات|لعبه|نلعب|العب|حجره ورقه|حجره مقص|اسئله|" +
            "سؤال وجواب|فزوره|خمن|\\briddle|\\bquiz|\\bgame|\\btrivia|\\bplay\\b|rock paper|guess the"
    )
    private val SOUND = Regex("صوت مطر|اصوات|مؤثر|اجواء|جو |شغل صوت|\\bsound|\\bambience|\\brain sounds|\\beffect")

    /** Reminder, wake-up and return words ("in", "remind", "back", "بعد"). */
    private val WAITING = Regex("بعد|ارجع|وارجع|راجع|ذكرني|نبهني|صحني|\\bin\\b|\\bremind|\\bback\\b|\\bwake me")

    /** A game or challenge named as such. */
    private val GAME_NOUN = Regex(
        "لغز|الغاز|مسابقه|فزوره|اسئله|سؤال|تحدي|\\bquiz|\\briddle|\\btrivia|\\bchallenge|\\bguess"
    )

    /** An explicit per-answer or reply speed limit ("خلال دقيقة للسؤال"). */
    private val TIME_LIMIT = Regex("خلال|بوقت|وقت محدد|مؤقت|موقت|تايمر|سرعه|\\bwithin\\b|\\btimed\\b|time limit|\\btimer\\b")
}
