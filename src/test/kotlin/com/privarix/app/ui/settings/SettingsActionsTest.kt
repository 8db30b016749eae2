/*
 * Calls the settings handlers directly with Compose state holders, then reads each value through a
 * newly built prefs object, so an assertion sees what was stored and not only the state.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen's handlers write the preferences that a new reader finds again. */
@RunWith(RobolectricTestRunner::class)
class SettingsActionsTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun aToggleAndASliderAreSavedAndReadBack() {
        val on = mutableStateOf(true)
        InstantEnabledLambda(InstantTriggerPrefs(ctx), on)(false)
        assertFalse(on.value)
        assertFalse(InstantTriggerPrefs(ctx).enabled)

        val dwell = mutableStateOf(0f)
        DwellMsLambda(dwell)(612.9f)
        // The dwell reaches the prefs through this apply step, which drops the fraction: 612.9 is
        // stored as 612.
        ApplyDwellMsAction(InstantTriggerPrefs(ctx), dwell)()
        assertEquals(612L, InstantTriggerPrefs(ctx).dwellMs)
    }

    @Test
    fun minGapPushesMaxGapUpAndResetRestoresDefaults() {
        val timing = VolumeTimingPrefs(ctx)
        val min = mutableStateOf(1250f)
        val max = mutableStateOf(1200f)
        val quiet = mutableStateOf(900f)
        val long = mutableStateOf(900f)
        // The minimum 1250 lies above the maximum 1200, so applying it also lifts the stored
        // maximum, here to 1350.
        ApplyMinGapAction(timing, min, max)()
        assertEquals(1250L, VolumeTimingPrefs(ctx).getMinGapMs())
        assertEquals(1350L, VolumeTimingPrefs(ctx).getMaxGapMs())
        // Reset writes to the four state holders as well as to the stored prefs.
        ResetGapsAction(timing, min, max, quiet, long)()
        assertEquals(listOf(500f, 1200f, 700f, 600f), listOf(min.value, max.value, quiet.value, long.value))
        assertEquals(VolumeTimingPrefs.DEFAULT_MIN_GAP_MS, VolumeTimingPrefs(ctx).getMinGapMs())
    }
}
