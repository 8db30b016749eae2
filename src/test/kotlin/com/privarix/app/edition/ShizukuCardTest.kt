/*
 * Renders Edition.KeySourceSettings in a bare ComponentActivity with ShizukuServerStandIn
 * installed, then clicks the request button. The card must then show the granted title with the
 * granted state on the line below it. The @After step uninstalls the server and idles the main
 * looper so that queued callbacks run before the next test.
 */
package com.privarix.app.edition

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.shizuku.ShizukuServerStandIn

/** The settings' key-source card, with the Shizuku server stand-in running: asking grants, and the card says so. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class ShizukuCardTest {
    private val ctx: android.content.Context = RuntimeEnvironment.getApplication()
    private val server = ShizukuServerStandIn(ctx)
    private fun s(id: Int) = ctx.getString(id)

    @After fun off() { server.uninstall(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun theRequestButtonGrantsShizukuAndTheCardShowsItGranted() {
        server.install()
        // Idling lets work posted by install run before the activity is built.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Edition.KeySourceSettings {} }
        // Wrapping the activity in a Screen clears Compose's frame marks, and settle lets the
        // content compose.
        val screen = Screen(activity).settle()
        // The row reads its title with its state on the next line.
        val granted = Regex(Regex.escape(s(R.string.shizuku_granted)) + "\\n\\s*" + Regex.escape(s(R.string.perm_granted)))
        // Before the click, the granted pair must be absent.
        assertTrue(screen.text(), !screen.text().contains(granted))

        screen.click(s(R.string.shizuku_request))
        // This gives up to 20 more settles, 10 s of looper time, and stops as soon as the pair
        // shows.
        repeat(20) { if (!screen.text().contains(granted)) screen.settle() }
        assertTrue(screen.text(), screen.text().contains(granted))
        // The check_prefix string formatted with the granted title must appear as well.
        assertTrue(screen.text(), screen.text().contains(ctx.getString(R.string.check_prefix, s(R.string.shizuku_granted))))
    }
}
