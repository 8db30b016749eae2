package com.privarix.app.lightning

import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class LtSfxTest {
    @Test
    fun aCataloguedEffectIsWrittenToAnAudioTrackThatPlays() {
        val written = java.util.concurrent.atomic.AtomicInteger()
        val track = java.util.concurrent.atomic.AtomicReference<AudioTrack>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, bytes, _ -> written.addAndGet(bytes.size); track.set(t) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val ms = LtSfx.Player(RuntimeEnvironment.getApplication(), false).start("correct", false)
            assertTrue(ms > 0)
            val until = System.currentTimeMillis() + 3000
            while (written.get() == 0 && System.currentTimeMillis() < until) Thread.sleep(20)
            assertTrue(written.get() > 0)
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.get().playState)
            assertEquals(-1L, LtSfx.Player(RuntimeEnvironment.getApplication(), false).start("no_such_effect", false))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun tagsOfAReplyBecomeSegmentsAndUnknownNamesAreDropped() {
        val reply = "The door opened [sfx:door creak] and then [sfx:tick:5] silence [sfx:nothing_here]."
        assertEquals("The door opened and then silence .", LtSfx.split(reply).first)
        assertEquals(listOf("door_creak", "tick:5"), LtSfx.split(reply).second)
        val segs = LtSfx.segments(reply)
        assertEquals(listOf("door_creak", "tick:5", null, null), segs.map { it.fx })
        assertEquals(listOf("door_creak", null, null, null), LtSfx.without(segs, "tick").map { it.fx })
    }

    @Test
    fun anAmbienceSceneIsWrittenToAnAudioTrack() {
        val written = java.util.concurrent.atomic.AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> written.addAndGet(bytes.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        val ambience = LtSfx.Ambience(RuntimeEnvironment.getApplication(), false)
        try {
            assertTrue(ambience.set("rain"))
            assertTrue(written.get() > 0)
        } finally {
            ambience.set("off")
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
