/*
 * Checks the defaults hub: which roles the screen reports as held or not held, and where each tap
 * hands off. The assistant role is added to RoleManager's shadow before the hub starts. The hub's
 * text is then searched for "<role>: <state>" strings, and each tap is checked through the intent
 * the activity started or the preference it changed.
 */
package com.privarix.app.roles

import android.app.Application
import android.app.role.RoleManager
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.roles.call.CallPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class DefaultsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** The hub is in the build once the assistant's entry (LightningActivity, LightningVoice, ...) is. */
    @Before
    fun hubIsBuilt() = assumeTrue("DefaultsActivity waits for the assistant's classes",
        runCatching { Class.forName("com.privarix.app.roles.DefaultsActivity") }.isSuccess)

    @Test
    fun theHubListsTheRolesAndATapAsksRoleManager() {
        // The assistant role is added to the shadow RoleManager's available roles before the hub
        // is started.
        val rm = ctx.getSystemService(RoleManager::class.java)
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_ASSISTANT)
        val screen = Screen.start(".roles.DefaultsActivity")
        val text = screen.text()
        val notHeld = ctx.getString(R.string.fmd_role_not_held)
        // The launcher is the only home app here, so the app holds home.
        assertTrue(text, text.contains(ctx.getString(R.string.fmd_role_home) + ": " + ctx.getString(R.string.fmd_role_held)))
        for (role in listOf(R.string.fmd_role_assistant, R.string.fmd_role_notes, R.string.fmd_role_dialer)) {
            assertTrue(text, text.contains(ctx.getString(role) + ": " + notHeld))
        }
        assertTrue(text, text.contains(ctx.getString(R.string.fmd_role_contacts)))
        assertTrue(text, text.contains(ctx.getString(R.string.fmd_role_wallet)))

        // Tapping the assistant row must start the platform's role request for a result, with
        // request code 602.
        clickLabelled(screen.activity.window.decorView, ctx.getString(R.string.fmd_role_assistant))
        val asked = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("android.app.role.action.REQUEST_ROLE", asked.intent.action)
        assertEquals(602, asked.requestCode)

        // The notes row is found by its "<role> — <open>" label and must open the app's own notes
        // screen.
        clickLabelled(screen.activity.window.decorView,
            ctx.getString(R.string.fmd_role_notes) + " — " + ctx.getString(R.string.fmd_defaults_open))
        assertEquals("com.privarix.app.roles.notes.NotesActivity",
            shadowOf(screen.activity).nextStartedActivity.component!!.className)

        // The announce toggle, found by its off label, must switch the call-announce preference on
        // and relabel itself with the on text.
        clickLabelled(screen.activity.window.decorView, ctx.getString(R.string.fmd_call_announce_off))
        assertTrue(CallPrefs.announceOn(ctx))
        assertTrue(screen.text().contains(ctx.getString(R.string.fmd_call_announce_on)))
    }
}
