/*
 * Checks two rules. RestoreGuard writes the reader, and an optional extra service, back into the
 * secure accessibility settings only when the a11y_restore flag allows it. The OCR tap helpers
 * choose a tap point per attempt, an order of tap styles from what was remembered for an app, and
 * how long to wait before tapping.
 */
package com.bralavan.screenreader.service

import android.provider.Settings
import com.bralavan.screenreader.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestoreAndTapRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun restoreAddsTheReaderAndTheExtraServiceOnlyWhenAllowed() {
        // Core is loaded first so the flags and values set below are in place when RestoreGuard
        // reads them.
        Core.load(ctx)
        val cr = ctx.contentResolver
        val other = "com.example/.Other"
        val extra = "com.example/.Extra"
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, other)
        Core.setFlag("a11y_restore", false)
        // With the flag off nothing is written, and the call reports false.
        assertFalse(RestoreGuard.maybeRestoreNow(ctx, "test"))
        assertEquals(other, Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))

        Core.setFlag("a11y_restore", true)
        Core.set("a11y_restore_extra", extra)
        // With the flag on, the reader's component and then the extra service are appended after
        // the existing entry, separated by colons, and accessibility is switched on.
        assertTrue(RestoreGuard.maybeRestoreNow(ctx, "test"))
        val reader = "${ctx.packageName}/com.bralavan.screenreader.service.ReaderService"
        assertEquals("$other:$reader:$extra", Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
        assertEquals(1, Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED))
    }

    @Test
    fun repeatedTapTriesTheUnmappedPointAndRememberedStyleGoesFirst() {
        val map = OcrBasics.winMap(0, 100, 1080, 2100, 540, 1000)
        // The same screen point is tried twice: attempt 0 comes back not raw and attempt 1 comes
        // back raw.
        val first = OcrBasics.tapPoint(0, 540f, 1100f, map, true)
        val second = OcrBasics.tapPoint(1, 540f, 1100f, map, true)
        assertFalse(first.raw)
        assertTrue(second.raw)
        assertEquals(270f, second.x, 0.01f)
        assertEquals(500f, second.y, 0.01f)

        val memory = OcrTapStyles.Memory()
        // The malformed second line is skipped; com.game's remembered MOVE goes first and the
        // other styles follow.
        memory.load("com.game=move\nbad line")
        assertEquals(listOf(OcrTapStyles.Style.MOVE, OcrTapStyles.Style.TAP, OcrTapStyles.Style.SLOW), OcrTapStyles.order(memory.get("com.game")))
        // A finger still down is polled, and the tap waits out the settle time after it lifts.
        assertEquals(-1L, OcrTapStyles.touchWait(1000, 900, 800, 950))
        assertEquals(70L, OcrTapStyles.touchWait(1000, 900, 950, 950))
    }
}
