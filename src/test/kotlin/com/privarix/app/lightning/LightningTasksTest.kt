package com.privarix.app.lightning

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The assistant's posted tasks and player listeners: real sounds in turn, the history list. */
@RunWith(RobolectricTestRunner::class)
class LightningTasksTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /** Two live sounds found; the first is asked for and started on the app's MediaPlayer player. */
    private fun playFirst(media: ShadowMediaPlayer.MediaInfo): List<String> {
        val events = ArrayList<String>()
        ShadowMediaPlayer.setMediaInfoProvider { media }
        LtRealSounds.player = LtRealSounds.Android(ctx)
        LtRealSounds.setCatalog(listOf("owl", "wolf").map { LtRealSounds.Item(it, it, it, listOf(it), "https://live.test/$it", "test", "", "", stream = true) })
        LtRealSounds.event = { events += it }
        LtRealSounds.find("owl and wolf", 2) { _, _ -> emptyList() }
        LtRealSounds.play(1)
        LtRealSounds.startPending()
        looper.idleFor(Duration.ofSeconds(2))
        return events
    }

    @Test
    fun aRealSoundThatEndsOffersTheNextOne() {
        val events = playFirst(ShadowMediaPlayer.MediaInfo(1000, 0))
        assertTrue(events.toString(), events.single().contains("real sound 1 of 2 has finished playing. Now present sound 2"))
    }

    @Test
    fun aRealSoundThePlayerCannotPlayIsReportedAsNotPlayed() {
        val events = playFirst(ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(100, 1, 2) })
        assertTrue(events.toString(), events.single().contains("real sound 1 of 2 could NOT be played"))
    }

    @Test
    fun aHalfWrittenConversationIsNotListed() {
        LtHistory.add(ctx, LtHistory.start("chat"), true, "kept question")
        val half = LtHistory.start("chat").apply { msgs += LtHistory.Msg(true, "half written", 0) }
        File(LtHistory.dir(ctx), "${half.id}.json.tmp").writeText(LtHistory.toJson(half))
        assertEquals(listOf("kept question"), LtHistory.list(ctx).map { it.title })
    }
}
