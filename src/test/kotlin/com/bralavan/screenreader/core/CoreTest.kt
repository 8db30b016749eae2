/*
 * Robolectric tests that load Core and drive it as the service would: settings writes, gesture
 * bindings, speech, and node batches packed by send. Seen is installed as Core.effects and records
 * each effect's code and text, and each test sets Core.effects back to null at its end.
 */
package com.bralavan.screenreader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The reader's core (its stand-in in stubs/fsr_core), loaded the way App loads it. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Only the effect code and its text parameter are kept; the numeric params are dropped, so
     * asserts compare code-and-text pairs.
     */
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
        // The core stays loaded across tests: this test's own config file is read first.
        Core.init(File(ctx.filesDir, "fsr_config.json").absolutePath)
        val seen = Seen()
        Core.effects = seen

        // The values are written before a second init so the assertions below show they were saved
        // to the file.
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
        // The ACTION effect carries the single action object, without the array brackets of the
        // stored binding.
        assertEquals(Core.ACTION to """{"type":"UI_HOME"}""", seen.effects.last())

        Core.speak("hello there", true, false)
        assertEquals(Core.SPEAK to "hello there", seen.effects.last())
        Core.effects = null
    }

    /** Node records in Walker's layout: twelve ints a node, eight text fields a node. */
    private fun send(kind: Int, win: Int, vararg nodes: Triple<Int, Int, String>) {
        // Forty-eight bytes per node: twelve little-endian ints, written at absolute offsets so
        // the buffer position stays at zero.
        val nb = ByteBuffer.allocateDirect(nodes.size * 48).order(ByteOrder.LITTLE_ENDIAN)
        val text = StringBuilder()
        // With several nodes the first one sits at depth 0 and the rest at depth 1; a lone node
        // gets depth 1.
        nodes.forEachIndexed { i, (hash, flags, t) ->
            val depth = if (i == 0 && nodes.size > 1) 0 else 1
            intArrayOf(hash, depth, flags, 0, 0, 100, 100, -1, -1, -1, -1, -1).forEachIndexed { k, v -> nb.putInt(i * 48 + k * 4, v) }
            // Flag bit 2 picks the Button class name; without it the node is a TextView.
            val cls = if (flags and 2 != 0) "android.widget.Button" else "android.widget.TextView"
            // Eight fields per node separated by U+001F, each record ended by U+001E; only class
            // and text are filled.
            text.append(listOf(cls, t, "", "", "", "", "", "").joinToString("\u001f")).append('\u001e')
        }
        // Two bytes per UTF-16 char; Core.nodes receives the length in chars, not in bytes.
        val ib = ByteBuffer.allocateDirect(text.length * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEachIndexed { i, c -> ib.putChar(i * 2, c) }
        Core.nodes(kind, win, true, nb, nodes.size, ib, text.length)
    }

    @Test
    fun swipesAndHoverFocusNodesAndSpeakThem() {
        Core.load(ctx)
        Core.init(File(ctx.filesDir, "nav.json").absolutePath)
        val seen = Seen()
        Core.effects = seen
        // Bits 0 and 7 together, value 129.
        val visible = 1 or (1 shl 7)
        send(0, 5, Triple(10, visible, ""), Triple(11, visible, "Hello"), Triple(12, visible or 2, "OK"))
        // Swipe right (system id 4) moves to the next item: focus, then its text.
        assertTrue(Core.gesture(4))
        assertEquals(listOf(Core.FOCUS to null, Core.SPEAK to "Hello"), seen.effects.takeLast(2))
        // The pronunciation rule maps "ok" to "okay", and the asserts below expect the "OK"
        // button's speech to start with "okay", so the rule matches regardless of case.
        Core.call(Core.EV_PRON_SET, data = """[{"from":"ok","to":"okay"}]""")
        Core.gesture(4)
        // The button's role follows its text when the reader's strings have been pushed.
        assertEquals(Core.SPEAK, seen.effects.last().first)
        assertTrue(seen.effects.last().second!!.startsWith("okay"))
        // Hovering the first text again focuses and says it.
        send(1, 5, Triple(11, visible, "Hello"))
        assertEquals(listOf(Core.FOCUS to null, Core.SPEAK to "Hello"), seen.effects.takeLast(2))
        Core.effects = null
    }
}
