package com.privarix.app.lightning

import com.privarix.app.OutsideServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The cloud voices' requests and replies against the outside-services stand-in; sherpa's own error. */
@RunWith(RobolectricTestRunner::class)
class LtTtsTest {
    @Before
    fun up() = OutsideServices.start()

    @After
    fun down() = OutsideServices.stop()

    private fun speech(id: String, voice: String): Pair<Int, ShortArray> {
        val e = LtTts.engine(id)!!
        val (audio, cfg) = LtTts.openWithFallback(id, "Hello, this is the cloud voice speaking.",
            LtTts.Cfg("k", model = LtTts.modelFor(e, null), voice = voice, lang = "en"), LtTts.modelChain(e, null))
        assertEquals(LtTts.modelFor(e, null), cfg.model)
        val pcm = audio.use { it.input.readBytes() }
        return audio.rate to ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    @Test
    fun aGeminiVoiceRequestStreamsSpeechAtTheRateItsReplyNames() {
        val (rate, samples) = speech("gemini", "Kore")
        assertEquals(24_000, rate)
        // More than a second of speech, not silence.
        assertTrue("${samples.size}", samples.size > rate)
        assertTrue(samples.maxOf { Math.abs(it.toInt()) } > 1000)
    }

    @Test
    fun cartesiaChunksDecodeToSpeechPcm() {
        val (rate, samples) = speech("cartesia", LtTts.CARTESIA_VOICES.first { it.lang == "en" }.id)
        assertEquals(24_000, rate)
        assertTrue("${samples.size}", samples.size > rate && samples.maxOf { Math.abs(it.toInt()) } > 1000)
    }

    @Test
    fun shortOpeningSentencesOnTheirOwnLinesJoinTheFirstPieceAndTheRestFollowsWhole() {
        val first = "Hi.\nYes.\nOk then, this is the rest of a long reply that goes on and on."
        val rest = "And another sentence follows here to make it longer than the limit for sure."
        assertEquals(listOf(first, rest), LtTts.speechPieces("$first $rest", 200))
    }

    @Test
    fun sherpaWithoutADownloadedVoiceReportsItsOwnError() {
        try {
            LtSherpa.synth(RuntimeEnvironment.getApplication(), "Hello.", "en", 1f, { }, { true })
            fail("no error")
        } catch (e: LtError) {
            assertEquals(LtError.Kind.NO_KEY, e.kind)
            assertEquals("no en voice downloaded", e.detail)
        }
    }
}
