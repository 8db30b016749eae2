package com.privarix.app.lightning.live

import com.google.gson.JsonParser
import com.privarix.app.OutsideServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Live WebSocket client against the outside-services stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveWsTest {

    private val url = "wss://generativelanguage.googleapis.com/ws/" +
        "google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=k"

    @Before
    fun up() = OutsideServices.start()

    @Test
    fun setupIsCompletedAndATextTurnGetsASpokenReplyThenTheSocketCloses() {
        val got = LinkedBlockingQueue<String>()
        val closed = LinkedBlockingQueue<Int>()
        val ws = LiveWs(url, onText = { got.add(it) }, onClose = { c, _ -> closed.add(c) })
        ws.connect(5000)
        assertTrue(ws.open)
        assertTrue(ws.send("""{"setup":{"model":"models/gemini-2.5-flash-native-audio-latest"}}"""))
        val first = JsonParser.parseString(got.poll(5, TimeUnit.SECONDS)).asJsonObject
        assertTrue(first.toString(), first.has("setupComplete"))

        // A long reply arrives as several audio chunks: messages over 64 KiB use the 8-byte length.
        ws.send("""{"clientContent":{"turns":[{"role":"user","parts":[{"text":"how far is the moon"}]}],"turnComplete":true}}""")
        var transcript = ""
        var audio = 0
        while (true) {
            val m = JsonParser.parseString(got.poll(10, TimeUnit.SECONDS) ?: error("no turnComplete")).asJsonObject
            val sc = m.getAsJsonObject("serverContent") ?: continue
            sc.getAsJsonObject("outputTranscription")?.let { transcript += it["text"].asString }
            sc.getAsJsonObject("modelTurn")?.getAsJsonArray("parts")?.forEach { audio += it.asJsonObject.getAsJsonObject("inlineData")["data"].asString.length }
            if (sc.has("turnComplete")) break
        }
        assertTrue(transcript, transcript.contains("You asked: how far is the moon"))
        assertTrue(audio > 0)

        ws.close()
        assertEquals(1000, closed.poll(5, TimeUnit.SECONDS))
        assertFalse(ws.open)
        assertFalse(ws.send("{}"))
    }

    @Test(expected = IOException::class)
    fun anEndpointThatDoesNotUpgradeFailsTheConnect() {
        // The stand-in answers only the Live host with an upgrade; any other host gets a 404.
        LiveWs("wss://example.org/ws", onText = {}, onClose = { _, _ -> }).connect(5000)
    }
}
