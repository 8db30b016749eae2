/*
 * Exercises the app's network clients against the local server, reached through the routing
 * OutsideServices installs before each test, so real service URLs go to it. It covers a streamed
 * chat reply, both assembled and in pieces, and speech as 16-bit little-endian PCM whose length
 * grows with the text. It also covers a web search that works until the server stops and then
 * fails with a network error.
 */
package com.privarix.app

import com.google.gson.JsonParser
import com.privarix.app.lightning.Eleven
import com.privarix.app.lightning.LtError
import com.privarix.app.lightning.LtStream
import com.privarix.app.lightning.LtWebSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The app's own clients against the stand-in for the outside services (stubs/services/server.py). */
@RunWith(RobolectricTestRunner::class)
class OutsideServicesTest {

    @Before
    fun up() = OutsideServices.start()

    @Test
    fun aStreamedChatRequestGetsAReplyAboutWhatWasAsked() {
        val streamed = StringBuilder()
        // sink collects each streamed piece; clearing it in finally keeps later calls from
        // appending here.
        LtStream.sink = { streamed.append(it) }
        val r = try {
            LtStream.post(
                LtStream.Kind.CHAT, "https://api.openai.com/v1/chat/completions",
                mapOf("Authorization" to "Bearer k", "Content-Type" to "application/json"),
                """{"model":"gpt-4.1-mini","stream":true,"messages":[{"role":"user","content":"how far is the moon"}]}""",
            )
        } finally { LtStream.sink = null }
        assertEquals(200, r.code)
        val content = JsonParser.parseString(r.body).asJsonObject.getAsJsonArray("choices")[0]
            .asJsonObject.getAsJsonObject("message")["content"].asString
        assertTrue(content, content.contains("You asked: how far is the moon"))
        // The pieces joined in order must equal the final content, so nothing was dropped or
        // repeated.
        assertEquals(content, streamed.toString())
    }

    @Test
    fun elevenSpeechIsPcmThatGrowsWithTheText() {
        fun speak(text: String): ByteArray {
            val (c, input) = Eleven.openStream("k", "", Eleven.body(text, Eleven.MODEL_FLASH, 0.5f, 1f, "en"), pcm = true)
            return try { input.use { it.readBytes() } } finally { c.disconnect() }
        }
        val short = speak("Hello.")
        val long = speak("Hello, this sentence is a good deal longer than the first one.")
        // An even byte count is needed for whole 16-bit samples.
        assertEquals(0, short.size % 2)
        val samples = ShortArray(short.size / 2).also { ByteBuffer.wrap(short).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // Real speech at 22050 Hz: at least a quarter second, and not silence.
        assertTrue(samples.size > Eleven.PCM_RATE / 4)
        assertTrue(samples.maxOf { Math.abs(it.toInt()) } > 1000)
        // The long text's audio must be more than twice the length of the short text's.
        assertTrue("${long.size} vs ${short.size}", long.size > 2 * short.size)
    }

    @Test
    fun searchFindsTheQueryUntilTheStandInStopsThenReportsANetworkError() {
        val hits = LtWebSearch.search("weather")
        assertTrue(hits.toString(), hits.isNotEmpty() && hits[0].title.contains("weather") && hits[0].url.startsWith("https://"))
        // After stop, the routing still sends requests to the closed port. The next test's @Before
        // starts the server again, since the process is no longer alive.
        OutsideServices.stop()
        try {
            LtWebSearch.search("weather")
            fail("no error")
        } catch (e: LtError) {
            assertEquals(LtError.Kind.NET, e.kind)
        }
    }
}
