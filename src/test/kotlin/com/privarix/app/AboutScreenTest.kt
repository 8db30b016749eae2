/*
 * Renders AboutScreen in a plain ComponentActivity under the app theme, with native graphics and
 * the phone screen qualifiers, and reads it through Screen's text and click. The licence button
 * toggles: the first press must show the GPL text and the second press hide it again. The version
 * line is expected to be the version label followed by 1.0.
 */
package com.privarix.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.privarix.app.ui.home.AboutScreen
import com.privarix.app.ui.theme.PrivaRixTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class AboutScreenTest {
    private val ctx: android.content.Context = RuntimeEnvironment.getApplication()

    @Test
    fun theLicenceButtonShowsTheESpeakNgLicenceAndASecondPressHidesIt() {
        // setup drives the activity to resumed before the content is set, so no intent or launcher
        // is involved.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PrivaRixTheme { AboutScreen(onBack = {}) } }
        val screen = Screen(activity).settle()
        assertTrue(screen.text(), screen.text().contains(ctx.getString(R.string.about_licenses_title)))
        assertTrue(screen.text(), screen.text().contains(ctx.getString(R.string.about_version) + " 1.0"))

        screen.click(ctx.getString(R.string.about_licenses_show))
        assertTrue(screen.text(), screen.text().contains("GNU GENERAL PUBLIC LICENSE"))

        screen.click(ctx.getString(R.string.about_licenses_show))
        assertFalse(screen.text(), screen.text().contains("GNU GENERAL PUBLIC LICENSE"))
    }
}
