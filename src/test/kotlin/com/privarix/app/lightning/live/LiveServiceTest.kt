package com.privarix.app.lightning.live

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import com.privarix.app.OutsideServices
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin

/** A Gemini Live session against the outside-services stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveServiceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val played = AtomicInteger()
    private val playedListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    @Before
    fun up() {
        OutsideServices.start()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        LightningSettings(ctx).setKey(LtProviders.Provider.GEMINI, "AIzaLiveTestKey0123456789abcdefghijklmn")
        ShadowAudioTrack.addAudioDataListener(playedListener)
    }

    @After
    fun down() {
        ShadowAudioTrack.removeAudioDataListener(playedListener)
        ShadowAudioRecord.clearSource()
    }

    /** The microphone: [speechMs] of a loud tone, then silence, at the real pace of 16 kHz. */
    private fun mic(speechMs: Long) {
        val sent = AtomicLong()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val samples = sizeInBytes / 2
                Thread.sleep(samples * 1000L / 16000)
                for (i in 0 until samples) {
                    val n = sent.getAndIncrement()
                    val v = if (n * 1000 / 16000 < speechMs) (8000 * sin(n * 2 * Math.PI * 440 / 16000)).toInt() else 0
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                return samples * 2
            }
        })
    }

    private fun waitFor(what: String, ms: Long = 20000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; lines ${LiveService.lines.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun liveConnectsSendsTheMicrophoneAndPlaysTheReplyAndStopEndsTheForegroundService() {
        mic(speechMs = 700)
        val c = Robolectric.buildService(LiveService::class.java, LiveService.intent(ctx, "fmd.live.START"))
            .create().startCommand(0, 1)
        val svc = shadowOf(c.get())
        assertNotNull(svc.lastForegroundNotification)

        // The stand-in hears about 0.7 s of speech, ends the turn on the silence after it and
        // answers in speech, which the session plays.
        waitFor("the reply") { LiveService.lines.value.any { it.startsWith("AI: ") } && played.get() > 0 }
        assertTrue(LiveService.lines.value.toString(), LiveService.lines.value.any { it.startsWith("You: ") && it.contains("seconds of audio") })

        c.withIntent(LiveService.intent(ctx, "fmd.live.STOP")).startCommand(0, 2)
        assertEquals(LiveService.Phase.OFF, LiveService.status.value.phase)
        assertTrue(svc.isForegroundStopped)
        assertTrue(svc.isStoppedBySelf)
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun stopWhileTheSocketIsStillConnectingEndsOffNotInError() {
        // A server that takes the connection and never answers its upgrade.
        val route = System.getProperty(LiveWs.ROUTE)
        ServerSocket(0).use { held ->
            System.setProperty(LiveWs.ROUTE, "127.0.0.1:${held.localPort}")
            try {
                val c = Robolectric.buildService(LiveService::class.java, LiveService.intent(ctx, "fmd.live.START"))
                    .create().startCommand(0, 1)
                held.accept().use {
                    c.withIntent(LiveService.intent(ctx, "fmd.live.STOP")).startCommand(0, 2)
                }
                // The connect now fails; the session thread ends.
                waitFor("the session's end") { Thread.getAllStackTraces().keys.none { it.name == "live-session" } }
            } finally { System.setProperty(LiveWs.ROUTE, route) }
        }
        assertEquals(LiveService.Phase.OFF, LiveService.status.value.phase)
    }
}
