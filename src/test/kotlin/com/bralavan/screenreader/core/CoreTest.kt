package com.bralavan.screenreader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The reader's core (its stand-in in stubs/fsr_core), loaded the way App loads it. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private class Seen : Core.Effects {
        val effects = ArrayList<Pair<Int, String?>>()
        override fun onEffect(code: Int, param1: Long, param2: Int, param3: Int, param4: String?) {
            effects.add(code to param4)
        }
    }

    @Test
    fun settingsGesturesAndSpeechGoThroughTheCore() {
        Core.load(ctx)
        assertTrue(Core.ready)
        val seen = Seen()
        Core.effects = seen

        Core.set("speech_rate", "150")
        Core.setFlag("nav_wrap", true)
        // A fresh init from the same file reads back what was written.
        Core.init(File(ctx.filesDir, "fsr_config.json").absolutePath)
        assertEquals(150, Core.int_("speech_rate", 100))
        assertTrue(Core.flag("nav_wrap"))

        val action = """[{"type":"UI_HOME"}]"""
        assertTrue(Core.setGestureActions("SR_1_SWIPE_UP", action))
        assertEquals(action, Core.gestureActions("SR_1_SWIPE_UP"))
        // The system's swipe-up id runs the assigned action through the ACTION effect.
        assertTrue(Core.gesture(1))
        assertEquals(Core.ACTION to """{"type":"UI_HOME"}""", seen.effects.last())

        Core.speak("hello there", true, false)
        assertEquals(Core.SPEAK to "hello there", seen.effects.last())
        Core.effects = null
    }
}
