package com.privarix.app.lightning

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Fair play in games: the app, not the model, locks its rock-paper-scissors hand and its secret
 * number before the user chooses, judges the round and plays the game sounds; the sounds it played
 * are trusted by the effects gate for a short while.
 */
object LtFair {
    private const val TRUST_MS = 15_000L
    private val rnd = SecureRandom()
    private val trustedAt = ConcurrentHashMap<String, Long>()
    private val GAME = setOf("correct", "wrong", "win", "lose", "game_start", "ding", "buzzer", "hype", "timer_end")

    /** Game sounds switch of the assistant settings. */
    @Volatile var gameSounds = true
    @Volatile private var hand: String? = null
    @Volatile private var secret: Int? = null
    @Volatile private var low = 1
    @Volatile private var high = 100
    @Volatile private var guesses = 0

    fun isGameSound(id: String): Boolean = id in GAME || id.startsWith("rps_")

    fun markTrusted(id: String) { trustedAt[id] = System.currentTimeMillis() }

    fun trusted(id: String, now: Long = System.currentTimeMillis()): Boolean =
        trustedAt[id]?.let { now - it in 0 until TRUST_MS } == true

    fun reset() {
        hand = null; secret = null; guesses = 0
        trustedAt.clear()
    }

    /** Plays a game sound through [play] when game sounds are on. */
    fun sound(id: String, play: (String) -> Unit) {
        if (!gameSounds) return
        markTrusted(id)
        play(id)
    }

    fun rpsStart(play: (String) -> Unit): JsonObject {
        hand = listOf("rock", "paper", "scissors")[rnd.nextInt(3)]
        LtGames.touchGame()
        return Lt.ok("The app has locked its hand. Ask the user for his hand and wait.")
    }

    fun rpsReveal(userHand: String, play: (String) -> Unit): JsonObject {
        val mine = hand ?: return Lt.fail("No hand locked yet: call rps_start first.")
        val out = LtGames.rpsReveal(userHand, mine) { id -> if (gameSounds) { markTrusted(id); play(id) } }
        if (out.get("ok")?.asBoolean != false) {
            hand = null
            out.addProperty("app_hand", mine)
        }
        return out
    }

    fun numberStart(min: Int?, max: Int?, play: (String) -> Unit): JsonObject {
        low = min ?: 1
        high = max ?: 100
        if (high < low) high = low.also { low = high }
        secret = low + rnd.nextInt(high - low + 1)
        guesses = 0
        LtGames.touchGame()
        sound("game_start", play)
        return Lt.ok("The app locked a secret number from $low to $high. Ask the user to guess.")
    }

    fun numberGuess(guess: Int?, play: (String) -> Unit): JsonObject {
        val n = secret ?: return Lt.fail("No number locked yet: call number_start first.")
        val g = guess ?: return Lt.fail("Say the user's number.")
        guesses++
        LtGames.touchGame()
        return when {
            g == n -> {
                secret = null
                sound("correct", play)
                Lt.ok("correct: $n, found in $guesses guesses.").apply { addProperty("result", "correct") }
            }
            g < n -> { sound("wrong", play); Lt.ok("higher: the number is above $g.").apply { addProperty("result", "higher") } }
            else -> { sound("wrong", play); Lt.ok("lower: the number is below $g.").apply { addProperty("result", "lower") } }
        }
    }

    fun answerResult(result: String, play: (String) -> Unit): JsonObject {
        val right = result.trim().lowercase() in setOf("correct", "right", "true")
        sound(if (right) "correct" else "wrong", play)
        if (right) LtFxGate.praiseAt = System.currentTimeMillis()
        return Lt.ok("${if (right) "Correct" else "Wrong"} sound played; do not play it again.")
    }
}
