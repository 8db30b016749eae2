package com.privarix.app.lightning

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.privarix.app.OutsideServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LightningVoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun up() = OutsideServices.start()

    @After
    fun down() = OutsideServices.stop()

    @Test
    fun aGeminiVoiceStreamsItsSpeechPcmToThePlayingTrack() {
        val s = LightningSettings(app)
        s.voice = "gemini"
        s.setShared(KeyShare.KeyProvider.GEMINI, "k")
        val written = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> written.addAndGet(bytes.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        val v = LightningVoice(app, s)
        val src = try { runBlocking { v.speak("Hello, this is the cloud voice speaking.") } }
                  finally { ShadowAudioTrack.removeAudioDataListener(listener); v.release() }
        assertEquals(v.lastError?.message, LightningVoice.Source.CLOUD, src)
        assertEquals("gemini", v.lastSpokeWith)
        assertTrue(v.spoke && v.lastFirstAudioMs >= 0)
        // At least a second of 16-bit speech at Gemini's 24 kHz reached the track.
        assertTrue("${written.get()} bytes", written.get() > 24_000 * 2)
    }

    @Test
    fun elevenLabsSpeaksThroughItsPcmStream() {
        val s = LightningSettings(app)
        s.setShared(KeyShare.KeyProvider.ELEVEN, "k")
        val written = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> written.addAndGet(bytes.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        val v = LightningVoice(app, s)
        try {
            assertTrue(v.lastError?.message, runBlocking { v.elevenOnly("Hello from ElevenLabs.") })
            assertEquals("eleven", v.lastSpokeWith)
            assertTrue("${written.get()} bytes", written.get() > Eleven.PCM_RATE)
        } finally { ShadowAudioTrack.removeAudioDataListener(listener); v.release() }
    }

    @Test
    fun withNoCloudKeyTheLineFallsBackToThePhoneVoice() {
        val s = LightningSettings(app)
        s.voice = "cartesia"
        val v = LightningVoice(app, s)
        var src: LightningVoice.Source? = null
        val line = "The phone voice reads this line."
        val t = Thread { src = runBlocking { v.speak(line) } }.apply { start() }
        val until = System.currentTimeMillis() + 5000
        phoneEngine(until)
        while (t.isAlive && System.currentTimeMillis() < until + 5000) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        v.release()
        assertEquals(LightningVoice.Source.PHONE, src)
        assertEquals("cartesia", v.lastChosen)
        assertEquals("phone", v.lastSpokeWith)
        assertEquals(LtError.Kind.NO_KEY, v.lastError?.kind)
        assertEquals(line, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun cancellingAStoryWhileThePhoneSpeaksItGivesTheAudioFocusBack() {
        val v = LightningVoice(app, LightningSettings(app))
        val job = CoroutineScope(Dispatchers.IO).launch { v.engineOnly(LtVoicePlan.PHONE, "[voice:Sam]Hello there.[/voice]") }
        val until = System.currentTimeMillis() + 5000
        val tts = phoneEngine(until)
        // The engine's end of speech is posted to the main looper, which is not run: it is still speaking.
        while (tts.lastSpokenText == null && System.currentTimeMillis() < until) Thread.sleep(10)
        runBlocking { job.cancelAndJoin() }
        v.release()
        assertEquals(v.focus, shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
    }

    /** The phone's engine once it is built, by [until]. Robolectric's engine never reports its init: the test does, as the phone would. */
    private fun phoneEngine(until: Long): ShadowTextToSpeech {
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null && System.currentTimeMillis() < until) Thread.sleep(10)
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
    }
}
