/*
 * Checks under Robolectric that the app name string resolves to non-blank text, and that starting
 * the credits activity by a package-relative name shows the credits title in its accessibility
 * text.
 */
package com.privarix.app


import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class ResourcesAndStartTest {
    private val ctx: android.content.Context = RuntimeEnvironment.getApplication()

    @Test
    fun theAppNameResolvesToText() {
        assertTrue(ctx.getString(R.string.app_name).isNotBlank())
    }

    @Test
    fun theStartRunShowsItsActivitysText() {
        val screen = Screen.start(".shortcuts.SoundCreditsActivity")
        // The screen text is also the failure message, so a failed check prints the whole tree
        // that was read.
        assertTrue(screen.text(), screen.text().contains(ctx.getString(R.string.credits_title)))
    }
}
