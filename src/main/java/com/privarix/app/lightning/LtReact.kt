/*
 * Picks a short sound reaction for each conversation turn and plays it through whichever player
 * callback is attached. User text enters through onUser, which handles explicit sound requests,
 * records the turn, notes joke requests and scores the text with regex and word-set classifiers.
 * Model replies enter through onModel, which scores the reply against the stored user turn. Both
 * paths end in react, which throttles per turn, per token and per recent playback, then marks the
 * tokens allowed. The shared volatile turn, joke and permission state means onUser or noteUser
 * must run before the matching onModel, and reset clears all of it.
 */
package com.privarix.app.lightning

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LtReact {
    /**
     * First player tried by react; when null it falls back to LtGameFlow.sink, then the game
     * host's fx, then fallback.
     */
    @Volatile var sink: ((String)->Unit)? = null
    /**
     * Time and id of the last reaction fired from a user turn, written only when react returned
     * true.
     */
    @Volatile var lastUser: kotlin.Pair<Long,String>? = null
    @Volatile var fallback: ((String)->Unit)? = null

    /**
     * Family of the most recently requested sound and when it was requested; asked() honours it
     * for 8 seconds.
     */
    @Volatile private var askedId = ""
    @Volatile private var askedAt = 0L
    /**
     * Window in which allowed() accepts an id after grant or react: stamped at 1_000, it is
     * accepted at 20_999 and refused at 21_000.
     */
    const val ALLOW_MS = 20_000L

    /**
     * Keyed by bare id; react and grant store each '+'-separated part under its own key.
     */
    private val allowedAt = ConcurrentHashMap<String, Long>()

    /**
     * Minimum confidence for fromUser and onModel to fire, and the bar happy and sad scores must
     * clear in contextAllows.
     */
    const val THRESHOLD = 0.7
    /**
     * The same token string cannot fire again without force within this many milliseconds.
     */
    const val SAME_MS = 15_000L

    /**
     * Reaction ids handled here, joined with the animal ids from LtAnimals.
     */
    val IDS: Set<String> = setOf(
        "hype","correct","applause","wrong","laugh","",
        "happy","crowd_cheer_big","emotional",
        "funny","rimshot","crowd_laugh","giggle","laugh_man_hearty",
        "kids_laugh","evil_laugh","sad_trombone","clown_honk","cartoon_boing","whoopee_cushion"
    ) + LtAnimals.IDS

    // Builds one regex that matches any of the given phrases.
    private fun anyOf(vararg phrases: String): Regex = Regex("" + phrases.joinToString("|") + "")

    /**
     * A READY match yields hype in scoreUser only while a game is on or LtGameFlow.request accepts
     * the text.
     */
    private val READY = anyOf("",
        "", "",
        "", "", "",
        "", "\u064a\u0644\u0627 \u0646\u0628\u062f\u0627",
        "\u064a\u0644\u0627 \u0646\u0628\u062f\u0621", "\u064a\u0627\u0644\u0644\u0647 \u0646\u0628\u062f\u0627",
        "\u064a\u0644\u0627 \u0646\u0628\u062f\u0627 \u0627\u0644\u0644\u0639\u0628\u0647",
        "", "\u064a\u0644\u0627 \u0627\u0628\u062f\u0627", "ready", "i'm ready", "im ready",
        "let's start", "lets start", "let's go", "lets go", "bring it on")

    /**
     * Matched against raw text; a hit in user text makes scoreUser return a laugh at 0.95 and
     * keeps isMeta from treating the turn as meta.
     */
    val LAUGH_RAW = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Gate for modelLaughPlays: a reply with no match never triggers the model-laughed sound.
     */
    val LAUGH_WORD = Regex("", RegexOption.IGNORE_CASE)

    private val PUN = Regex("")
    /**
     * Selects crowd_laugh in laughFor, as do two or more LAUGH_RAW matches in the turn.
     */
    private val BIG_JOKE = Regex(
        "(?i)\ud83d\ude02{2,}|\\brofl\\b|\\blmao\\b|\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u0636\u062d\u0643|\u0636\u062d\u0643\u062a\u0646\u064a \u0643\u062b\u064a\u0631" +
        "| \u062c\u0645\u0647\u0648\u0631|crowd laugh")
    private val MILD = Regex("")
    /**
     * Checked first in laughFor, so a silly cue wins over pun, big-joke and mild cues.
     */
    private val SILLY = Regex(
        "(?i)whoopee|\u0636\u0631\u0637\u0647|\u0643\u0644\u0648\u0646|\u0643\u0627\u0638\u0648|\u0628\u0648\u064a\u0646\u063a|flatulence|clown|kazoo|boing")

    /**
     * isMeta is true when every word of a turn is in this set or is a single character.
     */
    private val META_WORDS: Set<String> = setOf(
        "", "",
        "", "",
        "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
    )

    /**
     * Counts toward isMeta only in turns of at most six words.
     */
    private val META_PHRASE = Regex(
    "\u062a\u0633\u0645\u0639\u0646\u064a|\u0633\u0627\u0645\u0639\u0646\u064a|\u0633\u0627\u0645\u0639\u064a\u0646\u064a|\u0627\u0644\u0645\u0627\u064a\u0643|\u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646|" +
    "can you hear|do you hear|are you there|mic test|testing")

    /**
     * isQuestion compares only the first word of a turn with this set.
     */
    private val QWORDS: Set<String> = setOf(
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "",
    )

    private val JOKE = anyOf("", "", "",
        "", "", "",
        "\u0634\u064a \u064a\u0636\u062d\u0643",
        "\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u0636\u062d\u0643",
        "\u0645\u064a\u062a \u0645\u0646 \u0627\u0644\u0636\u062d\u0643", "joke", "jokes", "funny", "hilarious",
        "make me laugh")
    /**
     * Negator, then up to two words, then a joke word, each delimited by the spaces normalize
     * adds: " tell me no more jokes " matches via "no", " more", " jokes". A match overrides JOKE
     * in jokeAsk.
     */
    private val NO_JOKE = Regex(
        "(?<=\\s)(\u0644\u0627 \u062a\u0642\u0648\u0644|\u0628\u062f\u0648\u0646|\u0645\u0627 \u0627\u0628\u064a|\u0645\u0627 \u0627\u0628\u063a\u0649|\u0645\u0627\u0627\u0628\u064a|\u0628\u0644\u0627|no|not|without|don't|stop)(?=\\s)(?:\\s\\S+){0,2}\\s(\u0646\u0643\u062a|\u0646\u0643\u062a\u0647|\u0646\u0643\u0627\u062a|jokes?)(?=\\s)")
    private val ANOTHER = anyOf("\u0648\u062d\u062f\u0647 \u062b\u0627\u0646\u064a\u0647",
        "\u0648\u062d\u062f\u0647 \u062b\u0627\u0646\u064a", "",
        "\u0643\u0645\u0627\u0646 \u0648\u062d\u062f\u0647", "",
        "", "", "another", "another one",
        "one more")

    /**
     * Alternation group spliced into SAD_STRONG on both sides of a fixed word.
     */
    private val FAMILY = "(\u0627\u0628\u0648\u064a|\u0627\u0645\u064a|\u062c\u062f\u064a|\u062c\u062f\u062a\u064a|\u062e\u0627\u0644\u064a|\u062e\u0627\u0644\u062a\u064a|\u0639\u0645\u064a|\u0639\u0645\u062a\u064a|\u0627\u062e\u0648\u064a|\u0627\u062e\u062a\u064a|\u0635\u062f\u064a\u0642\u064a|\u0635\u0627\u062d\u0628\u064a|\u0631\u0628\u0639\u064a|\u0648\u0644\u062f\u064a|\u0628\u0646\u062a\u064a|\u0632\u0648\u062c\u062a\u064a|\u0632\u0648\u062c\u064a|\u0642\u0637\u0648\u062a\u064a|\u0643\u0644\u0628\u064a|\u062c\u0627\u0631\u0646\u0627)"
    /**
     * Space lookarounds make only whole phrases count; callers match it after NEG has removed
     * negated words.
     */
    private val SAD_STRONG = Regex(
        "(?<=\\s)(\u062e\u0633\u0631\u062a|\u0631\u0633\u0628\u062a|\u062a\u0648\u0641\u064a|\u062a\u0648\u0641\u062a|\u062a\u0648\u0641\u0649|\u0627\u0644\u0644\u0647 \u064a\u0631\u062d\u0645|\u0627\u0646\u062a\u0642\u0644 \u0627\u0644\u0649 \u0631\u062d\u0645\u0647|" +
        "\u0645\u0627\u062a " + FAMILY + "|" +
        FAMILY + " \u0645\u0627\u062a|" +
        FAMILY + " \u0645\u0627\u062a\u062a|\u0645\u0627\u062a\u062a|" +
        "\u0627\u0646\u0627 \u062d\u0632\u064a\u0646|\u0627\u0646\u0627 \u062d\u0632\u064a\u0646\u0647|\u0627\u0646\u0627 \u0632\u0639\u0644\u0627\u0646|\u0627\u0646\u0627 \u0632\u0639\u0644\u0627\u0646\u0647|\u0627\u0646\u0627 \u0645\u062a\u0636\u0627\u064a\u0642|\u0627\u0646\u0627 \u0645\u0642\u0647\u0648\u0631|\u0627\u0646\u0627 \u0645\u0643\u062a\u0626\u0628|" +
        "\u062d\u0632\u064a\u0646 \u0645\u0631\u0647|\u0632\u0639\u0644\u0627\u0646 \u0645\u0631\u0647|\u062e\u0628\u0631 \u062d\u0632\u064a\u0646|\u0631\u0633\u0628\u062a|\u0627\u0646\u0641\u0635\u0644\u062a|\u0627\u0646\u0637\u0631\u062f\u062a|" +
        "passed away|died|i'?m (so )?sad|sad news|i failed|heartbroken" +
        ")(?=\\s)")
    /**
     * Single-word cues, checked in scoreUser only for turns of up to three words.
     */
    private val SAD_ALONE = setOf("", "", "", "", "", "", "")
    private val HAPPY_ALONE = setOf("", "", "", "", "")

    private val SAD_WEAK = anyOf("", "",
        "", "",
        "", "", "", "",
        "upset")
    private val HAPPY_STRONG = Regex(
        "(?<=\\s)(?:[\u0648\u0641])?(\u0646\u062c\u062d\u062a|\u0641\u0632\u062a|\u062a\u062e\u0631\u062c\u062a|\u062a\u0648\u0638\u0641\u062a|\u0627\u0646\u0642\u0628\u0644\u062a|\u062a\u0631\u0642\u064a\u062a|\u062a\u0632\u0648\u062c\u062a|\u062e\u0637\u0628\u062a|" +
        "\u062c\u0627\u0646\u064a \u0648\u0644\u062f|\u062c\u0627\u062a\u0646\u064a \u0628\u0646\u062a|\u062d\u0635\u0644\u062a \u0627\u0644\u0648\u0638\u064a\u0641\u0647|" +
        "\u0627\u0646\u0627 \u0645\u0628\u0633\u0648\u0637|\u0627\u0646\u0627 \u0645\u0628\u0633\u0648\u0637\u0647|\u0627\u0646\u0627 \u0641\u0631\u062d\u0627\u0646|\u0627\u0646\u0627 \u0641\u0631\u062d\u0627\u0646\u0647|\u0645\u0628\u0633\u0648\u0637 \u0645\u0631\u0647|\u0641\u0631\u062d\u0627\u0646 \u0645\u0631\u0647|" +
        "\u062e\u0628\u0631 \u062d\u0644\u0648|\u0627\u062e\u0628\u0627\u0631 \u062d\u0644\u0648\u0647|" +
        "i passed|i won|got the job|" +
        "promoted|graduated|great news|i'?m (so )?happy" +
        ")(?=\\s)")
    private val HAPPY_WEAK = anyOf("", "",
        "", "", "happy")
    /**
     * Removes a negator together with the word after it, so " i'm not happy " becomes " i'm "
     * before the happy and sad patterns run.
     */
    private val NEG = Regex(
        "(?<=\\s)(?:\u0645\u0648|\u0645\u0628|\u0645\u0627|\u0645\u0634|\u0645\u0627\u0646\u064a|\u0644\u0633\u062a|\u0644\u0627|\u0648\u0644\u0627|\u0645\u0648 \u0645\u0631\u0647|" +
        "not|never|no longer|isn't|aren't|didn't|haven't" +
        ")\\s+\\S+")

    /**
     * Group 1 of the first match is read by mood(); stripMood deletes every match.
     */
    private val MOOD = Regex("", RegexOption.IGNORE_CASE)

    /**
     * When the user last asked for a joke; cleared once a model laugh candidate fires.
     */
    @Volatile var jokeAskedAt = 0L
        private set
    /**
     * Holds the userTurnAt of the turn that asked for a joke, so onModel can tell the current turn
     * asked.
     */
    @Volatile private var jokeAskedTurn = -1L
    /**
     * A joke lead-in: six or more words after the match mean the joke body is already there; fewer
     * arm the follow-up.
     */
    private val JOKE_INTRO = Regex(
        "((\u0628\u0642\u0648\u0644\u0643|\u0627\u0642\u0648\u0644\u0643|\u0628\u0642\u0648\u0644|\u0627\u0628\u064a \u0627\u0642\u0648\u0644|\u0627\u0628\u063a\u0649 \u0627\u0642\u0648\u0644|\u0631\u0627\u062d \u0627\u0642\u0648\u0644|\u062e\u0644\u0646\u064a \u0627\u0642\u0648\u0644|\u0627\u0642\u0648\u0644|\u0639\u0646\u062f\u064a|\u0627\u0633\u0645\u0639|\u0628\u063a\u064a\u062a \u0627\u0642\u0648\u0644)"
    +  "( \u0644\u0643| \u0644\u0643\u0645)?" +
    " (\u0647\u0630\u064a |\u0630\u064a |\u0648\u062d\u062f\u0647 |\u0648\u062d\u062f )?" +
        "\u0646\u0643\u062a(\u0647|\u064a))" +
    "|let me tell you a joke|i (have|got) a joke|here'?s a joke|listen to this joke")
    /**
     * Anchored with ^, so it only matches at the start of the normalized text.
     */
    private val JOKE_OPEN = Regex(
    "^(\u0645\u0631\u0647|\u0645\u0631\u0651\u0647) (\u0648\u0627\u062d\u062f|\u0648\u062d\u062f\u0647|\u0641\u064a \u0648\u0627\u062d\u062f|\u0643\u0627\u0646 \u0641\u064a|\u0645\u062d\u0634\u0634|\u0628\u062e\u064a\u0644|\u063a\u0628\u064a|\u0635\u0639\u064a\u062f\u064a|\u0645\u062f\u0631\u0633|\u0637\u0627\u0644\u0628)" +
    "|^(a|this) (guy|man|horse) walks into|^so a (guy|man) ")
    /**
     * Markers a reply uses when it tells a joke itself.
     */
    private val MODEL_JOKE = Regex(
        "(\u0647\u0630\u064a \u0646\u0643\u062a\u0647|\u0627\u0633\u0645\u0639 \u0647\u0627\u0644\u0646\u0643\u062a\u0647|\u0627\u0644\u064a\u0643 \u0646\u0643\u062a\u0647|\u0646\u0643\u062a\u0647 \u062e\u0641\u064a\u0641\u0647|^\u0646\u0643\u062a\u0647)" + "|here'?s (a|one)( joke)?|why did the |knock knock")

    /**
     * Master switch; react still plays forced tokens while it is false.
     */
    @Volatile var on = true
    /**
     * userTurnAt of the turn last reacted to, limiting non-forced reactions to one per user turn.
     */
    @Volatile private var reactedTurn = -1L
    @Volatile private var lastAt = 0L

    /**
     * Last fire time per full token string, read by the SAME_MS check.
     */
    private val lastById = ConcurrentHashMap<String, Long>()

    // Lowercased text with single spaces around it, so phrase patterns can use (?<=\s)/(?=\s).
    private fun normalize(t: String): String =
        (" " +
            LtSfx.Cues.norm(t).lowercase(Locale.ROOT)
                .replace(Regex(""), " ")
                .replace(Regex(""), " ").trim() + " ")

    /**
     * Splits normalized text on single spaces and drops blanks; blank input gives an empty list.
     */
    private fun words(t: String) = normalize(t).trim().split(' ').filter { it.isNotBlank() }

    /**
     * True when the text asks for a joke and no negated-joke phrase appears.
     */
    fun jokeAsk(asked: String): Boolean {
        val t = normalize(asked)
        return JOKE.containsMatchIn(t) && !NO_JOKE.containsMatchIn(t)
    }

    /**
     * The current turn asks for a joke, or the previous reply was a joke and this turn asks for
     * another; lastReplyJoke comes from noteUser.
     */
    fun askedNow(): Boolean =
        jokeAsk(turnUser) || lastReplyJoke && ANOTHER.containsMatchIn(normalize(turnUser))

    /**
     * Mood and animal tags are stripped first so a leading tag cannot block the ^-anchored
     * JOKE_OPEN.
     */
    fun jokeShape(reply: String): Boolean {
        val c = LtSfx.Cues.norm(stripMood(reply)).trim()
        return JOKE_OPEN.containsMatchIn(c) || MODEL_JOKE.containsMatchIn(c)
    }

    /**
     * With byRequest, any reply of six or more tokens that neither ends in a question nor matches
     * LtFxGate.RIDDLE counts as a joke; a five-token reply does not.
     */
    fun modelJoke(reply: String, byRequest: Boolean = false): Boolean {
        if (jokeShape(reply)) return true
        if (!byRequest) return false
        val body = LtSfx.Cues.norm(stripMood(reply)).trim()
        val words = Regex("").split(body).size
        if (words < 6) return false
        return !LtFxGate.endsWithQuestion(reply) && !LtFxGate.RIDDLE.containsMatchIn(body)
    }

    /**
     * Needs a laugh word in the reply plus one reason: explicit request, invitation, user laughter
     * or joke shape.
     */
    fun modelLaughPlays(reply: String, user: String,
        invited: Boolean, askedLaugh: Boolean): Boolean {
        if (!LAUGH_WORD.containsMatchIn(reply)) return false
        return askedLaugh || invited || LAUGH_RAW.containsMatchIn(user) || jokeShape(reply)
    }

    /**
     * Collects candidates and returns the strongest; null for a blank reply or a meta user turn
     * that did not ask for a joke.
     */
    fun scoreModel(reply: String, user: String, asked: Boolean,
        gameOn: Boolean = false): kotlin.Pair<String, Double>? {
        if (reply.isBlank()) return null
        if (isMeta(user) && !asked) return null
        val out = ArrayList<kotlin.Pair<String,Double>>()
        // An animal tag in the reply scores 0.85 when the user mentioned an animal, otherwise 0.4,
        // below THRESHOLD.
        LtAnimals.fromTag(reply)?.let { a ->
            val c = when {
                LtAnimals.fromUser(user) != null -> 0.85
                words(user).any { LtAnimals.animalOf(it) != null } -> 0.85
                else -> 0.4
            }
            out.add(a to c)
        }
        val mood = mood(reply)
        val userLaughed = LAUGH_RAW.containsMatchIn(user) || jokeScore(user, false) != null
        // Laugh score starts at 0.8 for a joke-shaped reply, 0.75 when a joke was asked and the
        // reply laughs, else 0.
        var scored = if (jokeShape(reply) || modelJoke(reply, asked)) 0.8
            else if (asked && LAUGH_RAW.containsMatchIn(reply)) 0.75
            else 0.0
        // A laugh mood tag lifts the score to 0.8, except with no other laugh evidence and no
        // request, where 0.45 is left for onModel to drop.
        if (mood != null && LtSfx.family(mood) == "laugh") {
            scored = if (!(scored > 0.0) && !asked) 0.45 else maxOf(scored, 0.8)
        }
        // No laugh candidate when the user's own turn already laughed or scored as a joke.
        if (scored > 0.0 && !userLaughed)
            out.add(laughFor(reply) to scored)
        // Each mood is strong only when the user turn or game state supports it; otherwise 0.3 to
        // 0.35, below THRESHOLD.
        when (mood) {
            "sad" -> out.add("" to (if (sadScore(user) >= THRESHOLD) 0.85 else 0.35))
            "hype" -> out.add("hype" to (if (gameOn || LtGameFlow.request(user)) 0.8 else 0.3))
            "happy" -> out.add("happy" to (if (happyScore(user) >= THRESHOLD || gameOn) 0.8 else 0.35))
            "emotional" -> out.add("emotional" to (if (LtStory.on) 0.75 else 0.3))
        }
        // Ties go to the earliest added candidate; an empty list gives null.
        return out.maxByOrNull { it.second }
    }

    /**
     * userHint false skips the model-laughed branch and any laugh candidate.
     */
    fun onModel(reply: String, at: Long = System.currentTimeMillis(), userHint: Boolean = true) {
        if (!on || reply.isBlank()) return
        // Model-laughed branch: it returns in every case, so no other mood is scored for this
        // reply.
        if (userHint && LAUGH_RAW.containsMatchIn(reply)) {
            val invited = (jokeAskedTurn == userTurnAt && userTurnAt > 0) || askedNow() ||
                jokeScore(turnUser, false) != null
            val explicit = asked("laugh", at)
            if (!modelLaughPlays(reply, turnUser, invited, explicit)) {
                LtFxLog.add("skip laugh (model laughed): not a funny turn")
                return
            }
            // Forced react skips the throttles, so this 4-second check is the only repeat guard;
            // ask marks laugh as requested first.
            if (!LtSfx.playedRecently("laugh", 4_000L, at)) {
                ask("laugh", at)
                react("laugh", at, "model laughed", force = true)
            }
            return
        }
        val asked = (jokeAskedTurn == userTurnAt && userTurnAt > 0) || askedNow()
        val candidate = scoreModel(reply, turnUser, asked, LtGameFlow.isOn(at)) ?: return
        if (candidate.second < THRESHOLD) {
            LtFxLog.add("skip ${candidate.first} (model): confidence ${
                String.format(Locale.US, "", candidate.second)}")
            return
        }
        if (!userHint && LtSfx.family(candidate.first) == "laugh") return
        // Clears the joke request so later replies in the same turn no longer count as asked for.
        if (LtSfx.family(candidate.first) == "laugh") { jokeAskedAt = 0L; jokeAskedTurn = -1L }
        react(candidate.first, at, "model")
    }

    /**
     * Scores first, then updates arming, so this text is judged with the arming left by the
     * previous turn.
     */
    fun fromUser(text: String, gameOn: Boolean = false): String? {
        val scored = scoreUser(text, gameOn)
        updateArmed(text)
        return scored?.takeIf { it.second >= THRESHOLD }?.first
    }

    /**
     * First match wins: animals (outside games) 0.9, raw laughter 0.95, meta null, joke score,
     * questions null, ready hype 0.8, then happy or sad.
     */
    fun scoreUser(text: String, gameOn: Boolean = false,
    jokeMode: Boolean = jokeArmed): kotlin.Pair<String, Double>? {
        if (text.isBlank()) return null
        if (!gameOn) LtAnimals.fromUser(text)?.let { return it to 0.9 }
        if (LAUGH_RAW.containsMatchIn(text)) return laughFor(text) to 0.95
        if (isMeta(text)) return null
        jokeScore(text, jokeMode)?.let { return laughFor(text) to it }
        if (isQuestion(text)) return null
        val w = words(text)
        val norm = normalize(text)
        if (READY.containsMatchIn(norm) && (gameOn || LtGameFlow.request(text))) return "hype" to 0.8
        val sad = sadScore(text); val happy = happyScore(text)
        // One-word turns: strong scores first, then the single-word sets at 0.8.
        if (w.size < 2) {
        val a = w.firstOrNull() ?: return null
        return when {
            happy >= 0.8  -> "happy" to happy
            sad >= 0.85   -> "" to sad
            a in SAD_ALONE   -> "" to 0.8
            a in HAPPY_ALONE -> "happy" to 0.8
            else          -> null
        }
    }
    // Up to three words: negated pairs are removed before the single-word sets are checked, so a
    // cue right after a negator is ignored.
    if (w.size <= 3) {
        val negated = NEG.replace(norm, " ").trim().split(' ')
        if (negated.any { it in SAD_ALONE }) return "" to 0.8
        if (negated.any { it in HAPPY_ALONE }) return "happy" to 0.8
    }
    // Equal scores, including both zero, give null.
    if (sad > happy && sad > 0) return "" to sad
    if (happy > sad && happy > 0) return "happy" to happy
        return null
    }

    /**
     * Chooses a laugh variant in priority order, defaulting to LtMemory.laughOr; LAUGH_RAW counts
     * the raw text, the other patterns the normalized form.
     */
    fun laughFor(userTurn: String): String {
        val n = LtSfx.Cues.norm(userTurn)
        return when {
            SILLY.containsMatchIn(n) -> "clown_honk"
            PUN.containsMatchIn(n) -> "rimshot"
            BIG_JOKE.containsMatchIn(n) ||
                LAUGH_RAW.findAll(userTurn).count() >= 2 -> "crowd_laugh"
            MILD.containsMatchIn(n) -> "giggle"
            else -> LtMemory.laughOr("laugh")
        }
    }

    /**
     * Trailing periods, exclamation marks, spaces and one other listed character are trimmed
     * before the end-mark test.
     */
    fun isQuestion(t: String): Boolean {
        val x = t.trim().trimEnd('.', '!', ' ', '\u060c')
        if (x.endsWith("?") || x.endsWith("")) return true
        return words(t).firstOrNull()?.let { it in QWORDS } == true
    }

    /**
     * Empty text is meta; laughter, an animal mention or a parsed sound request is never meta.
     */
    fun isMeta(t: String): Boolean {
        if (LAUGH_RAW.containsMatchIn(t)) return false
        val w = words(t)
        if (w.isEmpty()) return true
        if (LtAnimals.fromUser(t) != null) return false
        if (LtSoundAsk.parse(t) != null) return false
        return w.all { (it in META_WORDS || it.length <= 1) } ||
            (META_PHRASE.containsMatchIn(normalize(t)) && w.size <= 6)
    }

    /**
     * Intro plus six or more words scores 0.85; an intro with fewer returns null at once. An armed
     * follow-up of five or more non-meta words, or a joke opening of six or more, scores 0.8.
     */
    private fun jokeScore(text: String, armedFollow: Boolean): Double? {
        val t = LtSfx.Cues.norm(text).trim()
        if (t.isBlank()) return null
        val words = t.split(Regex("")).count { it.isNotBlank() }
        JOKE_INTRO.find(t)?.let { m ->
            val after = t.substring(m.range.last + 1).trim().split(Regex("")).count { it.isNotBlank() }
            return if (after >= 6) 0.85 else null
        }
        if (armedFollow && words >= 5 && !isMeta(text)) return 0.8
        if (JOKE_OPEN.containsMatchIn(t) && words >= 6) return 0.8
        return null
    }

    // Arms the joke follow-up after a joke intro without the joke body yet.
    private fun updateArmed(text: String) {
        // An intro with fewer than six following words arms; any later non-meta turn of three or
        // more tokens disarms.
        val t = LtSfx.Cues.norm(text).trim()
        if (t.isBlank()) return
        JOKE_INTRO.find(t)?.let { m ->
            val after = t.substring(m.range.last + 1).trim().split(Regex("")).count { it.isNotBlank() }
            jokeArmed = after < 6
            return
        }
        if (jokeArmed && !isMeta(text) && Regex("").split(t).size >= 3) jokeArmed = false
    }

    /**
     * Same arming rules as updateArmed; an armed non-meta turn is a joke only if jokeScore accepts
     * it, and a joke or three or more tokens disarms.
     */
    fun userJoke(text: String): Boolean {
        val t = LtSfx.Cues.norm(text).trim()
        if (t.isBlank()) return false
        JOKE_INTRO.find(t)?.let { m ->
            val after = t.substring(m.range.last + 1).trim().split(Regex("")).count { it.isNotBlank() }
            return if (after >= 6) {
                jokeArmed = false
                true
            } else {
                jokeArmed = true
                false
            }
        }
        if (jokeArmed && !isMeta(text)) {
            val joke = jokeScore(text, true) != null
            if (joke || Regex("").split(t).size >= 3) jokeArmed = false
            return joke
        }
        return JOKE_OPEN.containsMatchIn(t) && Regex("").split(t).size >= 6
    }

    /**
     * 0.8 strong, 0.55 weak, 0 otherwise; weak cues alone stay under THRESHOLD. Padding is
     * re-added after NEG so the lookarounds still hold.
     */
    fun happyScore(text: String): Double {
        val n = normalize(text)
        val neg = " " + NEG.replace(n, " ").trim() + " "
        return when {
            HAPPY_STRONG.containsMatchIn(neg) -> 0.8
            HAPPY_WEAK.containsMatchIn(neg) -> 0.55
            else -> 0.0
        }
    }

    /**
     * 0.85 strong, 0.5 weak, 0 otherwise, using the same negation removal as happyScore.
     */
    fun sadScore(text: String): Double {
        val n = normalize(text)
        val neg = " " + NEG.replace(n, " ").trim() + " "
        return when {
            SAD_STRONG.containsMatchIn(neg) -> 0.85
            SAD_WEAK.containsMatchIn(neg) -> 0.5
            else -> 0.0
        }
    }

    /**
     * Maps the first mood tag, lowercased, to a reaction id; laugh tags get their variant from
     * laughFor on the whole reply, unknown tags give null.
     */
    fun mood(reply: String): String? {
        val raw = MOOD.find(reply)?.groupValues?.get(1)?.lowercase() ?: return null
        return when (raw) {
            "happy", "congrats", "celebrate"  -> "happy"
            "sad", "sorry"                    -> ""
            "excited", "hype"                 -> "hype"
            "funny", "laugh", "joke"          -> laughFor(reply)
            "touching", "emotional"           -> "emotional"
            else                              -> null
        }
    }

    fun grant(id: String, at: Long = System.currentTimeMillis()) {
        // Drops any ':' suffix, then allows and trusts each '+' part at the given time.
        for (k in id.substringBefore(':').split('+')) { allowedAt[k] = at; LtFxGate.trust(k) }
    }

    fun ask(id: String, at: Long = System.currentTimeMillis()) {
        // Stores the sound family, so asked() accepts any id of the same family.
        askedId = LtSfx.family(id); askedAt = at
    }

    /**
     * Compares families of the bare id within 8 seconds: asked at 0, it holds at 7_999 and fails
     * at 8_000.
     */
    fun asked(id: String, at: Long = System.currentTimeMillis()): Boolean =
        askedId.isNotEmpty() &&
            LtSfx.family(id.substringBefore(':').substringBefore('+')) == askedId &&
            at - askedAt < 8_000

    /**
     * An active request always passes; otherwise the id up to ':' needs a stamp younger than
     * ALLOW_MS while on.
     */
    fun allowed(id: String, at: Long = System.currentTimeMillis()): Boolean {
        if (asked(id, at)) return true
        val at0 = allowedAt[id.substringBefore(':').trim()] ?: return false
        return on && at - at0 < ALLOW_MS
    }

    /**
     * Decides whether the latest user turn supports playing an id: animals need the user to name
     * one of the same family, game-only ids need a game, laughs need joke context, cheer and happy
     * need a game or happy text.
     */
    fun contextAllows(
        id: String,
        at: Long = System.currentTimeMillis(),
        gameOn: Boolean = LtGameFlow.isOn(at) || LtGames.gameOn(at)
    ): Boolean {
        if (!on) return false
        val pure = id.substringBefore(':').substringBefore('+').trim()
        if (pure.isEmpty()) return false
        // A turn older than 90 seconds is read as empty text, which isMeta counts as meta, so only
        // joke context passes.
        val t = if (at - turnUserAt < 90_000) turnUser else ""
        val jokeCtx = askedNow()
        if (isMeta(t) && !jokeCtx) return false
        val fam = LtSfx.family(pure)
        if (pure in LtAnimals.IDS || fam in LtAnimals.IDS.map { LtSfx.family(it) })
            return LtAnimals.fromUser(t)?.let { LtSfx.family(it) == fam } == true
        if (pure in GAME_ONLY) return gameOn
        if (pure in HYPE) return gameOn || LtGameFlow.request(t)
        if (fam == "laugh" || pure == "funny") return jokeCtx || LAUGH_RAW.containsMatchIn(t) ||
        jokeScore(t, false) != null || jokeShape(turnReply)
        if (fam in CHEER_FAM) return gameOn || happyScore(t) >= THRESHOLD
        if (fam == "") return sadScore(t) >= THRESHOLD
        return pure == "happy" && (gameOn || happyScore(t) >= THRESHOLD)
    }

    private val CHEER_FAM = setOf("cheer")
    private val GAME_ONLY = setOf(
        "correct","wrong","lose","buzzer","fail_jingle","quiz_wrong_buzz","game_over",
    "level_up","victory_jingle","time_up_horn","crowd_aww"
    )
    private val HYPE = setOf("hype","game_start","quiz_start","bell_ring","countdown_beep")

    /**
     * Latest user text; noteUser replaces it as partial transcripts grow.
     */
    @Volatile var turnUser = ""
        private set
    @Volatile private var turnUserAt = 0L
    @Volatile var turnReply = ""
        private set
    /**
     * Set when a new turn starts, from whether the reply to the previous turn was a joke.
     */
    @Volatile private var lastReplyJoke = false
    /**
     * Set after a joke intro without its body; default jokeMode for scoreUser.
     */
    @Volatile private var jokeArmed = false
    /**
     * Set first in onUser and used as the turn id by react and the joke tracking.
     */
    @Volatile private var userTurnAt = 0L

    fun verdict(ok: Boolean, at: Long = System.currentTimeMillis()) {
        // Forced, so a verdict plays even with effects off or after another reaction this turn.
        react(if (ok) "correct+applause" else "wrong", at, "verdict", force = true)
    }

    fun noteUser(text: String, at: Long = System.currentTimeMillis()) {
        // Text that extends the stored turn within 30 seconds is the same turn; only a new turn
        // resets the reply and recomputes lastReplyJoke, while askedNow still sees the previous
        // turn.
        val sameTurn = turnUser.isNotEmpty() && text.startsWith(turnUser) && at - turnUserAt <= 30_000
        if (!sameTurn) {
            lastReplyJoke = jokeShape(turnReply) || (askedNow() && !turnReply.isBlank())
            turnReply = ""
        }
        turnUser = text
        turnUserAt = at
    }

    fun noteReply(text: String) { turnReply = text }

    fun stripMood(t: String) = LtAnimals.strip(MOOD.replace(t, ""))

    /**
     * Synchronized so the throttle checks and the state updates happen as one step against other
     * react calls.
     */
    @Synchronized
    fun react(
    token: String,
    at: Long = System.currentTimeMillis(),
    why: String = "",
    force: Boolean = false
    ): Boolean {
        // force skips these four checks but not the missing-player drop.
        if (!on && !force) { LtFxLog.add("drop $token ($why): interactive effects off"); return false }
        if (!force && reactedTurn == userTurnAt && userTurnAt > 0) {
            LtFxLog.add("drop $token ($why): already reacted this turn"); return false
        }
        if (!force && at - (lastById[token] ?: 0L) < SAME_MS) {
            LtFxLog.add("drop $token ($why): same reaction just played"); return false
        }
        if (!force && LtSfx.playedRecently(token.substringBefore('+'), 4_000L, at)) {
            LtFxLog.add("drop $token ($why): that sound just played"); return false
        }
        // State is updated before a player is found, so a token dropped for lack of a player still
        // counts as this turn's reaction.
        reactedTurn = userTurnAt
        lastAt = at
        lastById[token] = at
        for (k in token.split('+')) {
            allowedAt[k] = at
            LtFair.markTrusted(k); LtFxGate.trust(k)
        }
        LtFxLog.add("react $token ($why)")
        // Tries sink, LtGameFlow.sink, the game host's fx, then fallback, in that order.
        val s = sink ?: LtGameFlow.sink ?: LtGames.host?.let { h -> { x: String -> h.fx(x) } } ?: fallback
        ?: run { LtFxLog.add("drop $token: no player attached"); return false }
        s(token)
        return true
    }

    /**
     * Clears request, permission, turn and joke state here and the playback and trust records in
     * LtSfx and LtFxGate.
     */
    fun reset() {
        askedId = ""; askedAt = 0; allowedAt.clear(); lastById.clear(); LtSfx.clearPlayed()
        reactedTurn = -1; userTurnAt = 0; lastAt = 0
        jokeArmed = false; jokeAskedAt = 0; jokeAskedTurn = -1; lastUser = null
        turnUser = ""; turnUserAt = 0; turnReply = ""; lastReplyJoke = false
        LtFxGate.clearTrust()
    }

    /**
     * userTurnAt is stamped before noteUser and react so both see this turn.
     */
    fun onUser(text: String, at: Long = System.currentTimeMillis()): String? {
        userTurnAt = at
        noteUser(text, at)
        // An explicit sound request fires forced even when on is false, unless that sound played
        // within 1.5 seconds.
        LtSoundAsk.parse(text)?.let { raw ->
            val id = LtSfx.of(raw) ?: raw
            ask(id, at)
            if (LtSfx.playedRecently(id, 1_500L, at)) return null
            val fired = react(id, at, "asked", force = true)
            if (fired) lastUser = at to id
            return if (fired) id else null
        }
        if (!on) return null
        // jokeAskedTurn takes the same value as userTurnAt, which is how onModel detects a joke
        // asked this turn.
        if (jokeAsk(text)) { jokeAskedAt = at; jokeAskedTurn = at }
        val id = fromUser(text, LtGameFlow.isOn(at)) ?: return null
        // Hype is suppressed during the first 3 seconds after a game starts.
        if (id == "hype" && LtGameFlow.isOn(at) && at - LtGameFlow.startedAt < 3_000) return null
        val fired = react(id, at, "user")
        if (fired) lastUser = at to id
        return if (fired) id else null
    }
}
