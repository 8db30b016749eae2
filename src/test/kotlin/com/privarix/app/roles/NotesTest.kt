/*
 * Checks that a note added through the notes screen outlives its activity: the first instance
 * saves it from the add dialog and finishes, then a newly built instance must list it and filter
 * it by search.
 */
package com.privarix.app.roles

import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.roles.notes.NotesActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class NotesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aNoteIsSavedAndFoundBySearchAfterARestart() {
        val first = Screen.start(".roles.notes.NotesActivity")
        clickLabelled(first.activity.window.decorView, ctx.getString(R.string.fmd_notes_add_cd))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // In tree order, the dialog's first EditText takes the title and the second the body.
        val fields = views<EditText>(dialog.window!!.decorView)
        fields[0].setText("Shopping")
        fields[1].setText("milk and bread")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        first.settle()
        first.activity.finish()

        val again = Screen(Robolectric.buildActivity(NotesActivity::class.java).setup().get()).settle()
        assertTrue(again.text(), again.text().contains("Shopping"))
        val search = views<EditText>(again.activity.window.decorView).single()
        // "bread" appears only in the body, so search must look past the title; "butter" appears
        // nowhere and must hide the note.
        search.setText("bread")
        assertTrue(again.text().contains("Shopping"))
        search.setText("butter")
        assertFalse(again.text().contains("Shopping"))
    }
}
