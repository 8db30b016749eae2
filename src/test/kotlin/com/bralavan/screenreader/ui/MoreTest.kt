/*
 * Drives the More pages of MainActivity under Robolectric and checks each change in two places:
 * the core's stored values and, where reader behaviour follows, the running reader service. Each
 * test opens a page with open, which starts MainActivity, switches it to the named page and lets
 * the main looper settle. Rows are clicked through tap or by walking the view tree, and input
 * dialogs are answered with enter. Tests set the core state they need first. Dictionary, labels,
 * flags and the front app are put back in finally blocks, and coreStops makes the next Core.load
 * read its files again.
 */
package com.bralavan.screenreader.ui

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.CurtainAndClipboard
import com.privarix.app.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** More's pages hosted by MainActivity: pronunciation dictionary and per-app profiles. */
@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = ctx.getString(id)

    /** Types text into the input dialog on top and presses OK. */
    private fun enter(screen: Screen, text: String) {
        // Takes the most recent dialog Robolectric recorded, so this must follow right after the
        // click that opened the input dialog. The dialog's view is cast to EditText, so a dialog
        // with any other layout throws ClassCastException here.
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(d).view as EditText).setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Settling lets the OK handler and any work it posts run before the caller checks the
        // core.
        screen.settle()
    }

    private fun open(screen: String): Screen {
        // The page key is a More constant, optionally with an app package appended as in More.PROF
        // plus a package; go switches the started activity to it.
        val sc = Screen.start("com.bralavan.screenreader.ui.MainActivity")
        (sc.activity as MainActivity).go(screen)
        return sc.settle()
    }

    @Test
    fun aDictionaryEntryIsStoredAndAnEmptyOneRefused() {
        // Clears the dictionary so the size and index checks below see only this test's entries.
        Core.call(Core.EV_PRON_SET, 0L, 0, "[]")
        val screen = open(More.DICT)
        val activity = screen.activity as MainActivity
        // pr_add row
        activity.findViewById<android.view.View>(android.R.id.content)
        // The add row is the first child of the page's form. The form is the only child of a
        // ScrollView that is the first child of the content view, so a change to that nesting
        // breaks this lookup.
        val add = (((activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) as android.widget.ScrollView).getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        add.performClick(); screen.settle()
        // Whitespace-only input; the assertion below expects nothing to be stored.
        enter(screen, "   ")
        assertEquals(0, JSONArray(Core.call(Core.EV_PRON_GET)).length())
        add.performClick(); screen.settle()
        // Two input dialogs follow each other: the first takes the word, the second its
        // replacement.
        enter(screen, "Dr")
        enter(screen, "doctor")
        val list = JSONArray(Core.call(Core.EV_PRON_GET))
        assertEquals("Dr", list.getJSONObject(0).getString("from"))
        // The list page must also show the new entry once it has settled.
        assertTrue(screen.settle().text().contains("Dr"))
        // The running reader speaks the replacement.
        val svc = Reader.connect()
        try {
            // A hover over an item reading "Dr Smith" must be spoken with the word replaced,
            // giving "doctor Smith".
            Reader.touch(svc, "Dr Smith")
            Reader.waitFor { Reader.spoken().lastOrNull() == "doctor Smith" }
        } finally {
            Reader.stop(svc)
            Core.call(Core.EV_PRON_SET, 0L, 0, "[]")
        }
    }

    /** The core as after the process ends: the next Core.load reads its file again. */
    private fun coreStops() = Core::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)

    @Test
    fun aPerAppProfileHoldsAfterARestart() {
        // The core reads this test's files, as at an app start.
        coreStops()
        // The profile page for one app is opened by appending its package to the PROF key.
        val screen = open(More.PROF + "com.example.app")
        val activity = screen.activity as MainActivity
        val form = ((activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) as android.widget.ScrollView).getChildAt(0) as android.view.ViewGroup
        // The form's first row opens a choice dialog and the item at index 1 is picked; the check
        // below expects speech_rate to read back as "20".
        form.getChildAt(0).performClick(); screen.settle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(d).clickOnItem(1); screen.settle()
        // A restart: the core reads its stored settings again as the activity starts.
        coreStops()
        val again = open(More.PROFILES)
        // Read straight from the core after the reload, so the value must have come back from what
        // was stored.
        assertEquals("20", JSONObject(Core.call(Core.EV_PROFILE_GET, 0L, 0, "com.example.app")).getJSONObject("settings").getString("speech_rate"))
        // The profiles list must name the app whose profile was saved.
        assertTrue(again.text().contains("com.example.app"))
    }

    /** Clicks the row whose title is text. */
    private fun tap(screen: Screen, text: String) {
        // Depth-first search from the decor view for the first TextView whose text equals text
        // exactly. It returns that view's parent when the parent is clickable, so the click lands
        // on a row that handles clicks itself; otherwise it returns the TextView.
        fun find(v: android.view.View): android.view.View? {
            if (v is android.widget.TextView && v.text.toString() == text) return (v.parent as android.view.View).takeIf { it.isClickable } ?: v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        (find(screen.activity.window.decorView) ?: error("no row $text")).performClick()
        screen.settle()
    }

    @Test
    fun anAppsNotificationRuleIsChangedThenFollowsTheGeneralOne() {
        // Seeds one app with its own rule so that app's row appears on the page.
        Core.set("notif_apps", """{"com.example.app":"full"}""")
        val screen = open(More.NOTIF)
        tap(screen, s(R.string.nt_general))
        // The third item of the general choice is expected to store "silent" in notif_read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); screen.settle()
        assertEquals("silent", Core.get("notif_read"))
        tap(screen, "com.example.app")
        // The second item of an app's choice is expected to store "title" for that app alone,
        // inside the notif_apps JSON map.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); screen.settle()
        assertEquals("title", JSONObject(Core.get("notif_apps")).getString("com.example.app"))
        tap(screen, "com.example.app")
        // The last item, the general setting, drops the app's own rule.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); screen.settle()
        // With the only app rule dropped, the whole setting is expected to be empty rather than an
        // empty JSON object.
        assertEquals("", Core.get("notif_apps"))
    }

    @Test
    fun anImportedDictionaryReplacesEntriesOfTheSameWordAndKeepsTheOthers() {
        // Loads the core so the dictionary set next is in place before the page opens.
        Core.load(ctx)
        Core.call(Core.EV_PRON_SET, 0L, 0, """[{"from":"Dr","to":"doctor"},{"from":"St","to":"saint"}]""")
        // The file holds St, a word already in the dictionary, with a new replacement, and Rd, a
        // word not yet in it.
        val file = File(ctx.filesDir, "dict.json").apply { writeText("""[{"from":"St","to":"street"},{"from":"Rd","to":"road"}]""") }
        val screen = open(More.DICT)
        tap(screen, s(R.string.pr_import))
        // The import row starts an activity for a result; the test answers it directly with the
        // file's Uri and RESULT_OK.
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val list = JSONArray(Core.call(Core.EV_PRON_GET))
        // Existing entries keep their place, a matched word takes the imported text, and new words
        // are appended. So [Dr→doctor, St→saint] merged with [St→street, Rd→road] gives Dr→doctor,
        // St→street, Rd→road.
        assertEquals(listOf("Dr" to "doctor", "St" to "street", "Rd" to "road"),
            (0 until list.length()).map { list.getJSONObject(it).let { o -> o.getString("from") to o.getString("to") } })
        Core.call(Core.EV_PRON_SET, 0L, 0, "[]")
    }

    @Test
    fun protectingWithoutShizukuReportsEachStepFailedWithTheReason() {
        val screen = open(More.MAGIC_OS)
        tap(screen, s(R.string.c23_protect_adb))
        // The expected line joins the permission name, the generic failure text and the reason
        // with ": " between them.
        val failed = "WRITE_SECURE_SETTINGS: ${s(R.string.pf_fail)}: ${s(R.string.fsrx_shz_not_installed)}"
        // waitFor keeps idling the main looper until the latest dialog's message contains that
        // line, since the report may appear only after the steps run.
        Reader.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.contains(failed) } == true }
    }

    @Test
    fun aLabelRenamedOnTheLabelsPageIsWhatTheReaderSpeaks() {
        Core.load(ctx)
        // Stores one label, Arrow, for the view id app:id/send, so the labels page shows a row
        // with that title.
        Core.call(Core.EV_LABELS_SET, 0L, 0, """{"labels":[{"key":"app:id/send","label":"Arrow"}]}""")
        val screen = open(More.LABELS)
        tap(screen, "Arrow")
        // The first item of the row's choice dialog opens the text input for the new label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); screen.settle()
        enter(screen, "Send")
        val svc = Reader.connect()
        try {
            // The hovered node has empty text and only the view id, so anything spoken can only
            // come from the stored label.
            Reader.touch(svc, "", "app:id/send")
            Reader.waitFor { Reader.spoken().lastOrNull() == "Send" }
        } finally {
            Reader.stop(svc)
            Core.call(Core.EV_LABELS_SET, 0L, 0, """{"labels":[]}""")
        }
    }

    @Test
    fun anAppsOwnGestureActionIsPerformedWhileTheAppIsInFront() {
        Core.load(ctx)
        val screen = open(More.PROFG + "com.example.games")
        fun pick(label: String) {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(d).clickOnItem(shadowOf(d).items.map { it.toString() }.indexOf(label)); screen.settle()
        }
        // The chain assigns the two-finger swipe up for this app to the show-toast action under
        // the apps category. Each item is picked by its shown label, and the toast text is entered
        // last.
        tap(screen, s(R.string.g_sr_2_up))
        pick(s(R.string.pf_g_pick))
        pick(s(R.string.fsrx_acat_apps))
        pick(s(R.string.fsrx_a_show_toast))
        enter(screen, "Games swipe")
        val svc = Reader.connect()
        try {
            // The app in front, as the service reports it to the core on a window change.
            Core.setState(8, 0, "com.example.games")
            // onGesture must report the gesture as handled; the toast shows later, so it is
            // awaited.
            assertTrue(svc.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_2_FINGER_SWIPE_UP, 0, emptyList())))
            Reader.waitFor { ShadowToast.getTextOfLatestToast() == "Games swipe" }
        } finally {
            Reader.stop(svc)
            Core.setState(8, 0, "")
            Core.call(Core.EV_PROFILE_SET, 0L, 0, "com.example.games\n")
        }
    }

    @Test
    fun clipHistoryTurnedOnInExtrasHasTheRunningReaderListCopiedTexts() {
        Core.load(ctx)
        // Starts with history off so that the click on the Extras row is what turns it on.
        Core.setFlag("clip_history", false)
        val svc = Reader.connect()
        try {
            // The reader is already connected when the flag changes, so the running service must
            // pick the change up.
            tap(open(More.EXTRAS), s(R.string.c22_clip_on))
            ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("a", "copied text"))
            // The text just put on the clipboard must come back from the reader's clip history.
            assertEquals("copied text", CurtainAndClipboard.clip(svc, 1))
        } finally {
            CurtainAndClipboard.clip(svc, 4)
            Reader.stop(svc)
            Core.setFlag("clip_history", false)
        }
    }
}
