/*
 * Walks the UI through the Screen helper from home into each Rules tool and checks the result in
 * the rule repository or the prefs. Export and import share one content URI: the app's writes
 * gather in a buffer and each pick replays that buffer, so an export followed by an import
 * round-trips the data.
 */
package com.privarix.app.ui.tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.Screen
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.privarix.app.SCREEN
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The tools a user reaches from home: Rules, its tools dialog, then templates, variables, import/export. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class ToolsWalkTest {

    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp

    /** The rules list holds the tools button below the rules: other tests' rules are cleared first. */
    @Before
    fun clear() = runBlocking { app.ruleRepository.getAll().forEach { app.ruleRepository.delete(it.id) } }

    /**
     * Each call starts from home, waits for the Rules tools button before pressing it, and returns
     * once the text shows appears in the chosen tool.
     */
    private fun tool(name: String, shows: String) = Screen.start(null).click("Home section rules").await("Rules tools").click("Rules tools").click(name).await(shows)

    /** The file the system picker hands out: what the app writes to it is read back from it. */
    private val file = Uri.parse("content://picker/walk.json")
    /**
     * Registered once per test; every write the app makes to file lands in this buffer.
     */
    private val written = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(file, it) }

    /** Answers the system file picker the screen just opened with [file]. */
    private fun Screen.pick(): Screen {
        // Registered anew on each pick with a copy of the bytes written so far, so an import reads
        // what the preceding export wrote.
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        // Takes the activity the screen started for a result and answers it with RESULT_OK and
        // file; with none started, asked is null and the pick fails.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        return settle()
    }

    @Test
    fun aTemplateBecomesARuleOpenInTheEditor() {
        // Choosing the template creates a rule of the same name and opens it for editing.
        tool("Templates", "Silent face down").click("Silent face down").await("Pick gesture")
        assertNotNull(runBlocking { app.ruleRepository.getByName("Silent face down") })
    }

    @Test
    fun aVariableIsAddedAndDeleted() {
        val s = tool("Variables", "Variable add").click("Variable add").type("Variable name", "walk_var").type("Variable value", "7").click("Save")
        assertTrue(s.text(), "Delete named walk_var" in s.text())
        assertFalse("Delete named walk_var" in s.click("Delete named walk_var").text())
    }

    @Test
    fun exportedRulesImportBackWithTheClashRenamed() {
        runBlocking { RuleIO.saveDraft(app, RuleJson.RuleData("io walk", "VOLUME_UP_DOUBLE_PRESS")) }
        val s = tool("Import export", "Import pick").click("Export all").pick().await("Export done")
        // The import finds io walk already present and, once confirmed, adds the copy as io walk
        // (2).
        s.click("Import pick").pick().await("Import exists: io walk").click("Import confirm").await("Import done")
        assertNotNull(runBlocking { app.ruleRepository.getByName("io walk (2)") })
    }

    @Test
    fun aSettingsExportImportsBack() {
        VolumeTimingPrefs(app).setGestureSpeed("very_fast")
        val s = tool("Import export", "Import pick").click("Settings export").pick().await("Settings export done")
        // Changing the speed after the export shows that the import, not a leftover value, brings
        // very_fast back.
        VolumeTimingPrefs(app).setGestureSpeed("fast")
        s.click("Settings import").pick().await("Settings import done")
        assertEquals("very_fast", VolumeTimingPrefs(app).getGestureSpeed())
    }
}
