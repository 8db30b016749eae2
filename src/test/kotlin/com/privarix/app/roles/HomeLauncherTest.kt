/*
 * Checks the home screen's app list against apps installed through the package manager's shadow.
 * install registers an activity with a label and a MAIN/LAUNCHER filter; the test waits until the
 * list shows them, filters it by search and taps one to start it.
 */
package com.privarix.app.roles

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.roles.home.HomeLauncherActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class HomeLauncherTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun install(pkg: String, cls: String, label: String) {
        val pm = shadowOf(ctx.packageManager)
        val component = ComponentName(pkg, cls)
        // The label set here is what the launcher is expected to show and what clickLabelled later
        // matches.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun theLauncherListsInstalledAppsFindsOneBySearchAndOpensIt() {
        install("org.example.maps", "org.example.maps.Main", "Maps")
        install("org.example.mail", "org.example.mail.Inbox", "Mail")
        val a = Robolectric.buildActivity(HomeLauncherActivity::class.java).setup().get()
        val screen = Screen(a)
        // The list is read off the main thread.
        val until = System.currentTimeMillis() + 10_000
        while (!screen.text().contains("Mail") && System.currentTimeMillis() < until) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(screen.text(), screen.text().contains("Maps") && screen.text().contains("Mail"))

        // "mai" is in "Mail" but not in "Maps", so the filter must keep one row and drop the
        // other.
        views<android.widget.EditText>(a.window.decorView).single().setText("mai")
        screen.settle()
        assertTrue(screen.text().contains("Mail"))
        assertFalse(screen.text().contains("Maps"))

        clickLabelled(a.window.decorView, "Mail")
        val started = shadowOf(a).nextStartedActivity
        // The started intent must name the installed package and class exactly.
        assertEquals(ComponentName("org.example.mail", "org.example.mail.Inbox"), started.component)
    }
}
