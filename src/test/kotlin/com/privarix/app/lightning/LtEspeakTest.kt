package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class LtEspeakTest {
    @Test
    fun aLineBecomesSpeechPcmAtTheRateOpenedFirstAndAFalseSinkStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        fun say(text: String, keep: (Int) -> Boolean): Pair<List<Int>, ByteArray> {
            val rates = ArrayList<Int>()
            val pcm = ByteArrayOutputStream()
            var chunks = 0
            LtEspeak.speak(app, text, "en", "", 175, 50, { rates.add(it) }) { b -> pcm.write(b); keep(++chunks) }
            return rates to pcm.toByteArray()
        }
        val (rates, pcm) = say("Hello, this is the assistant speaking.") { true }
        assertEquals(1, rates.size)
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // A second or more of real speech, not silence.
        assertTrue("${samples.size} at ${rates[0]}", samples.size > rates[0])
        assertTrue(samples.maxOf { Math.abs(it.toInt()) } > 1000)
        assertTrue(LtEspeak.lastFirstAudioMs >= 0)
        // The sink answering false after the first chunk ends the utterance there.
        val (_, cut) = say("Hello, this is the assistant speaking.") { false }
        assertTrue("${cut.size} vs ${pcm.size}", cut.isNotEmpty() && cut.size < pcm.size / 2)
    }
}
