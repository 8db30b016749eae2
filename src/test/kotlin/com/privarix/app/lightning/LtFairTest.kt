package com.privarix.app.lightning

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LtFairTest {
    @After fun reset() { LtFair.gameSounds = true; LtFair.reset() }

    @Test
    fun theAppJudgesGuessesAgainstTheNumberItLockedAndPlaysTheGameSounds() {
        val played = mutableListOf<String>()
        LtFair.numberStart(7, 7) { played += it }
        assertEquals("higher", LtFair.numberGuess(3) { played += it }.get("result").asString)
        assertEquals("lower", LtFair.numberGuess(9) { played += it }.get("result").asString)
        assertEquals("correct", LtFair.numberGuess(7) { played += it }.get("result").asString)
        assertEquals(listOf("game_start", "wrong", "wrong", "correct"), played)
        // The number is spent once found.
        assertFalse(LtFair.numberGuess(7) { played += it }.get("ok").asBoolean)
    }

    @Test
    fun aRoundOfRockPaperScissorsNeedsALockedHandAndGameSoundsOffPlayNothing() {
        val played = mutableListOf<String>()
        assertFalse(LtFair.rpsReveal("rock") { played += it }.get("ok").asBoolean)
        LtFair.gameSounds = false
        LtFair.rpsStart { played += it }
        val out = LtFair.rpsReveal("rock") { played += it }
        assertEquals(listOf("rock", "paper", "scissors").contains(out.get("app_hand").asString), true)
        assertEquals(emptyList<String>(), played)
    }
}
