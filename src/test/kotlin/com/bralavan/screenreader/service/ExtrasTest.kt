/*
 * Robolectric tests for the reader's extras: A11y is a do-nothing accessibility service that gives
 * CurtainAndClipboard a live instance, PlaceShadow replaces the platform geocoder, and the
 * location tests feed fixes through the shadow LocationManager and idle the main looper until
 * SpeakLocation calls back.
 */
package com.bralavan.screenreader.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The reader's extras: curtain and clipboard history (CurtainAndClipboard), location (SpeakLocation). */
@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    /**
     * Empty callbacks: the tests only need a service instance to pass around.
     */
    class A11y : AccessibilityService() {
        override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
        override fun onInterrupt() {}
    }

    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun curtainTogglesAndClipHistoryListsCopiedTexts() {
        Core.load(ctx)
        // With curtain_boot off, the asserts expect the first toggle to turn the curtain on.
        Core.setFlag("curtain_boot", false)
        Core.setFlag("clip_history", true)
        val s = Robolectric.setupService(A11y::class.java)
        CurtainAndClipboard.start(s)
        // Each curtain(s, 3, false) call flips the state; curtain() with no arguments reads it.
        CurtainAndClipboard.curtain(s, 3, false)
        assertTrue(CurtainAndClipboard.curtain())
        CurtainAndClipboard.curtain(s, 3, false)
        assertFalse(CurtainAndClipboard.curtain())

        val cm = ctx.getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("a", "first text"))
        cm.setPrimaryClip(ClipData.newPlainText("b", "second text"))
        // Command 1 steps to the older entry and stops at the oldest, as the repeated "first text"
        // shows; command 2 steps back to the newer one.
        assertEquals("second text", CurtainAndClipboard.clip(s, 1))
        assertEquals("first text", CurtainAndClipboard.clip(s, 1))
        assertEquals("first text", CurtainAndClipboard.clip(s, 1))
        assertEquals("second text", CurtainAndClipboard.clip(s, 2))
        // Copying a text again moves it to the front instead of listing it twice.
        cm.setPrimaryClip(ClipData.newPlainText("c", "first text"))
        assertEquals("first text", CurtainAndClipboard.clip(s, 1))
        assertEquals("second text", CurtainAndClipboard.clip(s, 1))
        // Command 4 clears the history and answers with the cleared message; command 1 then
        // reports the history empty.
        assertEquals(s.getString(R.string.c22_clip_cleared), CurtainAndClipboard.clip(s, 4))
        assertEquals(s.getString(R.string.c22_clip_empty), CurtainAndClipboard.clip(s, 1))
        CurtainAndClipboard.stop(s)
    }

    /** The platform's geocoder, knowing one place. */
    @Implements(Geocoder::class)
    class PlaceShadow {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, "Champ de Mars, Paris") })

        companion object { @JvmStatic @Implementation fun isPresent() = true }
    }

    @Test
    @Config(shadows = [PlaceShadow::class])
    fun locationSpeaksThePlaceOfARecentFix() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time so it counts as recent.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584; longitude = 2.2945; time = System.currentTimeMillis()
        })
        val said = ArrayList<String>()
        SpeakLocation.run(ctx) { said.add(it) }
        // Up to 50 rounds of 20 ms, about one second, idling the main looper so posted callbacks
        // run; waiting stops once something has been said.
        repeat(50) { if (said.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Exactly one utterance, the shadow's address line, with no waiting message before it.
        assertEquals(listOf("Champ de Mars, Paris"), said)
    }

    @Test
    fun withoutARecentFixAFreshOneIsAwaitedAndSpoken() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val said = ArrayList<String>()
        SpeakLocation.run(ctx) { said.add(it) }
        // The fix arrives only after run has started, so SpeakLocation first says the wait message
        // and answers when this update lands.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 20.0; longitude = 1.0 })
        repeat(50) { if (said.size < 2) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Without the place shadow the answer is the coordinates to five decimals: 20.0 and 1.0
        // become "20.00000, 1.00000".
        assertEquals(listOf(ctx.getString(R.string.loc_wait), "20.00000, 1.00000"), said)
    }
}
