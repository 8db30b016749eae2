/*
 * Feeds timed volume key events straight into KotlinKeyDetector.Core and checks which gestures it
 * reports through a KeySink. press builds a fresh core for each call and sets the armed gestures.
 * It then sends the presses and optionally ticks the clock so that gestures waiting for their gap
 * get decided. armedFor builds the bit mask that KotlinArmed takes. All times are passed in
 * explicitly, so results never depend on the wall clock.
 */
package com.privarix.app.engine

import com.privarix.app.SCREEN
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.FmdCore
import com.privarix.app.core.KeyCodes
import com.privarix.app.core.KeySink
import com.privarix.app.core.KotlinArmed
import com.privarix.app.core.KotlinKeyDetector
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.VolumeTimingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Volume keys as KeyInputHub hands them to the detector (lane 0, key codes 24/25), down to the
 * gesture code and sequence code KeyInputHub passes to RuleDispatcher.fireKey.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class KeyPathTest {

    /**
     * Presses [keys] (0 = up, 1 = down) 60 ms each: 200 ms apart on the same key, 600 ms when the
     * key changes (a change needs a gap of at least 500 ms). Returns the fired records.
     */
    private fun press(keys: List<Int>, armed: KotlinArmed?, tick: Boolean = true): List<LongArray> {
        val core = KotlinKeyDetector.Core()
        // The second argument is true only when a set is given; null arms nothing.
        core.setArmed(armed, armed != null)
        val fired = ArrayList<LongArray>()
        // Only records with a non-negative value at index 6 are kept, and that value is what
        // CoreCodes.gesture turns into a gesture. copyOf keeps each record as it was at the call.
        val sink = KeySink { r -> if (r[6] >= 0) fired.add(r.copyOf()) }
        // Trace for [0, 1, 0]: up down at 10000 and released at 10060; down at 10600 and 10660; up
        // at 11200 and 11260; t ends at 11400.
        var t = 10_000L
        for ((i, k) in keys.withIndex()) {
            if (i > 0 && k != keys[i - 1]) t += 400
            val code = if (k == KeyCodes.KEY_UP) 24 else 25
            core.event(0, code, true, 0, t, t, sink)
            core.event(0, code, false, 0, t + 60, t + 60, sink)
            t += 200
        }
        // Ticking adds 40 ticks of 100 ms, 4 s past the last press. Without ticks, only gestures
        // reported during the key events themselves are recorded.
        if (tick) repeat(40) { t += 100; core.tick(t, sink) }
        return fired
    }

    private fun armedFor(vararg types: GestureType): KotlinArmed =
        KotlinArmed(types.fold(0L) { m, g -> m or (1L shl CoreCodes.GESTURES.indexOf(g)) }, 0L, 0L)

    @Test
    fun aCustomSequenceFiresTheSequenceGestureWithItsKeys() {
        // no fmd_core library here: the facade runs the Kotlin detector
        assertTrue(FmdCore.newKeyDetector { 0L } is KotlinKeyDetector)
        assertEquals(FmdCore.Fallback.LOAD_ERROR, FmdCore.fallback)

        // With nothing armed, up-down-up still yields exactly one VOLUME_SEQUENCE record, and its
        // index 11 decodes back to the keys pressed.
        val fired = press(listOf(0, 1, 0), armed = null)
        assertEquals(1, fired.size)
        assertEquals(GestureType.VOLUME_SEQUENCE, CoreCodes.gesture(fired[0][6]))
        assertEquals(listOf(0, 1, 0), KeyCodes.seqKeys(fired[0][11]))
    }

    @Test
    fun anArmedDoublePressFiresEarlyOnlyWhenNoLongerGestureIsArmed() {
        // Without ticks, the double press must be reported while the key events alone are handled,
        // as soon as the second press ends.
        val early = press(listOf(0, 0), armedFor(GestureType.VOLUME_UP_DOUBLE_PRESS), tick = false)
        assertEquals(listOf(GestureType.VOLUME_UP_DOUBLE_PRESS), early.map { CoreCodes.gesture(it[6]) })

        // a triple press is armed too: the double must wait for the gap to run out
        val both = armedFor(GestureType.VOLUME_UP_DOUBLE_PRESS, GestureType.VOLUME_UP_TRIPLE_PRESS)
        // With the triple press armed too, nothing is reported before the clock moves on.
        assertTrue(press(listOf(0, 0), both, tick = false).isEmpty())
        // Once ticks pass the gap, the double press fires once, and only the double press fires.
        assertEquals(listOf(GestureType.VOLUME_UP_DOUBLE_PRESS), press(listOf(0, 0), both).map { CoreCodes.gesture(it[6]) })
    }

    @Test
    fun aKeyChangeAfterTheMaxGapStillFiresTheDoublePressBeforeIt() {
        // the default "fast" preset: max gap 450 ms, quiet 320 ms
        val core = KotlinKeyDetector.Core().apply { vt = VolumeTimingPrefs(RuntimeEnvironment.getApplication()).volumeTiming() }
        val fired = ArrayList<GestureType?>()
        val sink = KeySink { r -> if (r[6] >= 0) fired.add(CoreCodes.gesture(r[6])) }
        // up, up, then down 460 ms after the last down, before the double press's evaluation is due
        for ((code, down, t) in listOf(Triple(24, true, 0L), Triple(24, false, 60L), Triple(24, true, 200L),
                Triple(24, false, 350L), Triple(25, true, 660L), Triple(25, false, 720L))) core.event(0, code, down, 0, t, t, sink)
        // Ticks run from 800 to 3000 ms in 100 ms steps, 23 calls, which is well past the gap.
        for (t in 800L..3000L step 100) core.tick(t, sink)
        // The key change neither swallows the double press nor adds a gesture of its own.
        assertEquals(listOf(GestureType.VOLUME_UP_DOUBLE_PRESS), fired)
    }
}
