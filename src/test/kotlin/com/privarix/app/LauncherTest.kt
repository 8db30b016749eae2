/*
 * Starts the app through its launcher and checks the home screen, the rules list against the app's
 * database, and About. Each test is skipped by assumption unless the running application class is
 * the app's own. Database work runs on other threads, so until repeats settle and then leaves the
 * verdict to the assertion that follows.
 */
package com.privarix.app

import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.model.Rule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The automation app as a new user meets it: the launcher's home, the rules list, About. Skipped
 * while the manifest does not name PrivaRixApp (it waits for the files in build/not-compiled.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class LauncherTest {
    private val app: android.app.Application = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = app.getString(id)

    @Before
    fun appIsInTheBuild() = assumeTrue("PrivaRixApp is not in the build yet", app.javaClass.name == "com.privarix.app.PrivaRixApp")

    /** Lets the screen settle until [done] holds: the database works on its own threads. */
    private fun Screen.until(done: () -> Boolean): Screen {
        // At most 100 settle passes. When done never holds, the screen is returned unchanged and
        // the next assertion fails, showing the screen text.
        repeat(100) { if (done()) return this; settle() }
        return this
    }

    @Test
    fun theLauncherShowsTheHomeScreen() {
        // A null activity name starts the launcher activity.
        val screen = Screen.start(null)
        assertTrue(screen.text(), screen.text().contains(s(R.string.app_name)))
        assertTrue(screen.text(), screen.text().contains(s(R.string.home_sec_rules)))
    }

    @Test
    fun aRuleOnDiskShowsInTheRulesListAndIsToggledAndDeleted() {
        // Stored before the screen starts (the application holds the database open from its start).
        val dao = AppDatabase.get(app).ruleDao()
        // insert returns the new row's id, used below to read the rule back.
        val id = runBlocking { dao.insert(Rule(name = "Torch", gestureType = "VOLUME_UP_DOUBLE")) }
        val screen = Screen.start(null).click(s(R.string.home_sec_rules))
        screen.until { screen.text().contains("Torch") }
        assertTrue(screen.text(), screen.text().contains("Torch"))

        // The switch is found by its accessible text, the enabled label plus the rule name;
        // clicking it must store enabled as false.
        screen.click(s(R.string.rules_enabled) + " Torch")
        screen.until { runBlocking { dao.getById(id)?.enabled } == false }
        assertEquals(false, runBlocking { dao.getById(id)?.enabled })

        // A long click on the rule opens the delete confirmation dialog.
        screen.click("Torch", AccessibilityNodeInfo.ACTION_LONG_CLICK)
        assertTrue(screen.dialogText(), screen.dialogText().contains(s(R.string.rules_delete_confirm)))
        screen.click(s(R.string.delete))
        // Waits for both the row to leave the database and the list to redraw without it.
        screen.until { runBlocking { dao.getById(id) } == null && !screen.text().contains("Torch") }
        assertNull(runBlocking { dao.getById(id) })
        assertFalse(screen.text(), screen.text().contains("Torch"))
    }

    @Test
    fun aboutOpensFromHomeWithTheLicenceText() {
        val screen = Screen.start(null).click(s(R.string.home_sec_about)).click(s(R.string.about_licenses_show))
        assertTrue(screen.text(), screen.text().contains("GNU GENERAL PUBLIC LICENSE"))
    }
}
