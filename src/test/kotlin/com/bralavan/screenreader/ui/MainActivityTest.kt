/*
 * Drives the reader's settings activity under Robolectric. Tests start MainActivity through
 * Screen, tap rows found by the start of their text, pick items in the newest AlertDialog, and
 * then check the Core store, toasts, started intents, files or the screen text. Some tests also
 * connect the reader service with Reader.connect, confirm that a setting reaches the running
 * service, and stop it in a finally block. Core's gestures, flags and keys persist between tests,
 * so many tests reset what they wrote once they finish.
 */
package com.bralavan.screenreader.ui

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.MixMode
import com.bralavan.screenreader.service.ReaderServiceTest
import com.bralavan.screenreader.shizuku.Boost
import com.bralavan.screenreader.shizuku.Shell
import com.privarix.app.Screen
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.shizuku.ShizukuServerStandIn
import java.io.File
import java.time.Duration

/** The reader's settings app, driven through its pages and dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context, used for strings, files and secure settings.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Starts the activity by its class name and returns the Screen wrapper the helpers below act
     * on.
     */
    private fun start(): Screen = Screen.start("com.bralavan.screenreader.ui.MainActivity")

    /** Taps the row (or list item) whose text starts with text. */
    private fun tap(screen: Screen, text: String) {
        // A depth-first search of the view tree. It checks a ListView's adapter rows, then
        // matching TextViews, then a group's children.
        fun find(v: View): View? {
            // Each adapter row is built on demand and cast to TextView. The first row that matches
            // is clicked here, and the ListView itself is returned.
            if (v is ListView) {
                for (i in 0 until v.adapter.count) {
                    val item = v.adapter.getView(i, null, v) as TextView
                    // When no row matches, the search goes on into the ListView's children below.
                    if (item.text.startsWith(text)) { v.performItemClick(item, i, i.toLong()); return v }
                }
            }
            // A matching title returns its clickable parent row, falling back to the text view
            // itself when the parent is not clickable.
            if (v is TextView && v.text.startsWith(text)) return (v.parent as View).takeIf { it.isClickable } ?: v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // The error shows the whole screen's text, so a missing row is easy to diagnose.
        val v = find(screen.activity.window.decorView) ?: error("no row $text in\n${screen.text()}")
        // A ListView match was already clicked inside find, so only other views are clicked here.
        if (v !is ListView) v.performClick()
        screen.settle()
    }

    /** Picks the item labelled label in the dialog on top. */
    private fun pick(screen: Screen, label: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Items are compared by their toString text, and a failed assertion lists them all.
        val items = shadowOf(d).items.map { it.toString() }
        assertTrue("$label in $items", label in items)
        // Clicks by index in the dialog's own list, so label must match an item exactly.
        shadowOf(d).clickOnItem(items.indexOf(label))
        screen.settle()
    }

    /**
     * A short form for reading app strings in assertions and taps.
     */
    private fun s(id: Int) = ctx.getString(id)

    @Test
    fun homeShowsWhetherTheReaderIsOnAndTogglesIt() {
        val off = start()
        assertTrue(off.text().contains(s(com.bralavan.screenreader.R.string.nav_reader_off)))
        // While the service is not enabled, the row opens the system's accessibility settings
        // instead of toggling anything.
        tap(off, s(com.bralavan.screenreader.R.string.nav_reader_off))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(off.activity).nextStartedActivity.action)

        // Marks the accessibility service enabled in secure settings before the activity is
        // started again.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${ctx.packageName}/com.privarix.app.service.GestureAccessibilityService")
        // With the service enabled the row switches the reader inside it (mix mode).
        val enabled = start()
        assertTrue(enabled.text().contains(s(com.bralavan.screenreader.R.string.nav_reader_off)))
        tap(enabled, s(com.bralavan.screenreader.R.string.nav_reader_off))
        // Tapping the row now turns mix mode on, and the next start shows the reader as on.
        assertTrue(MixMode.isOn(ctx))
        assertTrue(start().text().contains(s(com.bralavan.screenreader.R.string.nav_reader_on)))
    }

    @Test
    fun theHomeRowsEachReadTheirOwnTitle() {
        // The form is the first child of the content view's first child.
        val form = ((start().activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)) as ViewGroup
        val titles = (0 until form.childCount).map { form.getChildAt(it) }
            .filter { it.isClickable && it is ViewGroup }.map { ((it as ViewGroup).getChildAt(0) as TextView).text.toString() }
        // Expects exactly 19 rows, each with a different title and none left reading the literal
        // "Title".
        assertEquals(19, titles.size)
        assertEquals(titles, titles.distinct())
        assertFalse("Title" in titles)
    }

    @Test
    fun aGestureGetsANewActionThatTheRunningServicePerforms() {
        val screen = start()
        // Cleared first, so actions left by earlier runs do not show up here.
        Core.resetGesture("SR_2_SWIPE_UP")
        tap(screen, s(com.bralavan.screenreader.R.string.nav_gestures))
        tap(screen, s(com.bralavan.screenreader.R.string.nav_g_two))
        tap(screen, s(com.bralavan.screenreader.R.string.g_sr_2_up))
        // Add, then the apps category, then show toast; each pick opens the next dialog.
        pick(screen, s(com.bralavan.screenreader.R.string.gx_add))
        pick(screen, s(com.bralavan.screenreader.R.string.fsrx_acat_apps))
        pick(screen, s(com.bralavan.screenreader.R.string.fsrx_a_show_toast))
        // The last dialog holds a single EditText for the toast's text.
        val d = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (shadowOf(d).view as android.widget.EditText).setText("Two fingers up")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        screen.settle()
        // The group list shows the new action under the gesture.
        assertTrue(screen.text().contains(s(com.bralavan.screenreader.R.string.fsrx_a_show_toast)))

        // The service is connected after the action is saved. The two-finger swipe up must resolve
        // to SR_2_SWIPE_UP and show the typed text.
        val svc = Reader.connect()
        try {
            assertTrue(svc.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_2_FINGER_SWIPE_UP, 0, emptyList())))
            Reader.waitFor { ShadowToast.getTextOfLatestToast() == "Two fingers up" }
        } finally {
            Reader.stop(svc)
            Core.resetGesture("SR_2_SWIPE_UP")
        }
    }

    @Test
    fun appsKeepTheirOwnGesturesOnceTurnedOnInTheGesturesPage() {
        val screen = start()
        Core.setFlag("own_gestures", false)
        tap(screen, s(com.bralavan.screenreader.R.string.nav_gestures))
        tap(screen, s(com.bralavan.screenreader.R.string.own_g_title))
        (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        screen.settle()
        assertTrue(Core.flag("own_gestures"))
        assertTrue(screen.text().contains(s(com.bralavan.screenreader.R.string.own_g_on)))
        // Put back so later tests start with the flag off.
        Core.setFlag("own_gestures", false)
    }

    @Test
    fun aConditionIsAddedToAnActionAndInvertedOrDeleted() {
        // Seeds one action, so index 0 exists for the option dialogs.
        Core.setGestureActions("SR_3_TAP", """[{"type":"READER_TIME"}]""")
        val screen = start()
        (screen.activity as MainActivity).actionOptions("SR_3_TAP", 0)
        pick(screen, s(com.bralavan.screenreader.R.string.gx_add_constraint))
        pick(screen, s(com.bralavan.screenreader.R.string.fsrx_c_charging))
        var a = JSONArray(Core.gestureActions("SR_3_TAP")).getJSONObject(0)
        // The first condition is stored in the action's conds array, and logic is set to AND along
        // with it.
        assertEquals("CHARGING", a.getJSONArray("conds").getJSONObject(0).getString("type"))
        assertEquals("AND", a.getString("logic"))

        (screen.activity as MainActivity).constraints("SR_3_TAP", 0)
        pick(screen, (screen.activity as MainActivity).condLabel(a.getJSONArray("conds").getJSONObject(0)))
        pick(screen, s(com.bralavan.screenreader.R.string.fsrx_delete))
        a = JSONArray(Core.gestureActions("SR_3_TAP")).getJSONObject(0)
        // The last condition gone, its logic goes with it.
        assertFalse(a.has("conds") || a.has("logic"))
        Core.resetGesture("SR_3_TAP")
    }

    @Test
    fun aDelayIsStoredInMillisecondsAndZeroDropsIt() {
        Core.setGestureActions("SR_3_TAP", """[{"type":"READER_TIME"}]""")
        val screen = start()
        // Opens the delay dialog for action 0 and fills its edit boxes in order, one value each.
        fun delay(vararg parts: String) {
            (screen.activity as MainActivity).actionOptions("SR_3_TAP", 0)
            pick(screen, s(com.bralavan.screenreader.R.string.delay_title))
            val d = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
            val box = shadowOf(d).view as ViewGroup
            parts.forEachIndexed { i, p -> (box.getChildAt(i) as android.widget.EditText).setText(p) }
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            screen.settle()
        }
        // The second box counts minutes and the third seconds: 1 minute plus 2 seconds gives the
        // 62 000 ms asserted below.
        delay("0", "1", "2", "0")
        assertEquals(62_000L, JSONArray(Core.gestureActions("SR_3_TAP")).getJSONObject(0).getLong("delay"))
        // When every box is zero, the delay key is removed instead of being stored as 0.
        delay("0", "0", "0", "0")
        assertFalse(JSONArray(Core.gestureActions("SR_3_TAP")).getJSONObject(0).has("delay"))
        Core.resetGesture("SR_3_TAP")
    }

    @Test
    fun aSettingsExportImportsBack() {
        val screen = start()
        val file = File(ctx.filesDir, "export.json")
        val uri = Uri.fromFile(file)
        // These values are exported, then changed, then expected back after the import.
        Core.set("speech_rate", "170")
        Core.setGestureActions("SR_4_TAP", """[{"type":"READER_BATTERY"}]""")

        tap(screen, s(com.bralavan.screenreader.R.string.backup_title))
        tap(screen, s(com.bralavan.screenreader.R.string.bk_export))
        val create = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // Hands the activity the file URI as if the user had chosen it in the document picker.
        shadowOf(screen.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A file with content is taken to mean the export wrote it.
        assertTrue(file.length() > 0)

        Core.set("speech_rate", "90")
        Core.resetGesture("SR_4_TAP")
        tap(screen, s(com.bralavan.screenreader.R.string.bk_import))
        val open = shadowOf(screen.activity).nextStartedActivityForResult
        assertNotNull(open)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(screen.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))

        // After the import, the exported rate and gesture are back; the rate is not restored to
        // its earlier value here.
        assertEquals("170", Core.get("speech_rate"))
        assertEquals("READER_BATTERY", JSONArray(Core.gestureActions("SR_4_TAP")).getJSONObject(0).getString("type"))
        Core.resetGesture("SR_4_TAP")
    }

    @Test
    fun aBackupFileChosenAfterTheScreenTurnedIsStillWritten() {
        // The controller is kept so the activity can be recreated by a configuration change.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = Screen(controller.get()).settle()
        val file = File(ctx.filesDir, "turned.json")
        tap(screen, s(com.bralavan.screenreader.R.string.backup_title))
        tap(screen, s(com.bralavan.screenreader.R.string.bk_export))
        val create = shadowOf(screen.activity).nextStartedActivityForResult
        // Changing to landscape and calling configurationChange recreates the activity before the
        // picker's result comes back.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The result goes to the recreated activity, and the file must still be written.
        shadowOf(controller.get()).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(file.length() > 0)
    }

    @Test
    fun aSpeechRateTypedInTheSpeechPageReachesTheRunningReadersEngine() {
        // The old rate is saved first and put back in finally.
        val old = Core.get("speech_rate")
        val svc = Reader.connect()
        // The last engine created is the one the connected service made.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        try {
            val screen = start()
            tap(screen, s(com.bralavan.screenreader.R.string.nav_speech))
            tap(screen, s(com.bralavan.screenreader.R.string.pf_rate))
            val d = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
            (shadowOf(d).view as android.widget.EditText).setText("135")
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // The engine keeps its rate (in hundredths) among its own parameters.
            val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
            Reader.waitFor { (params.get(engine) as Bundle).getInt("rate") == 135 }
        } finally {
            Core.set("speech_rate", old)
            Reader.stop(svc)
        }
    }

    /** The reader's sound pool once its sound thread is idle, with every earcon file reported loaded. */
    private fun loadedPool(svc: com.bralavan.screenreader.service.ReaderService): org.robolectric.shadows.ShadowSoundPool {
        // Posts a marker to the sound thread and waits for it, so work posted there earlier has
        // run before the pool is read.
        var idle = false
        svc.soundH.post { idle = true }
        Reader.waitFor { idle }
        val pool = com.bralavan.screenreader.service.Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }
        val sp = shadowOf(pool.get(svc.sounds) as android.media.SoundPool)
        // Reports every file under earcons as loaded, each wrapped so a failure on one file does
        // not stop the rest.
        File(ctx.filesDir, "earcons").walk().filter { it.isFile }.forEach { runCatching { sp.notifyPathLoaded(it.absolutePath, true) } }
        return sp
    }

    @Test
    fun aBuiltInPackRowCarriesItsPreviewForTheReaderAndIsPicked() {
        val screen = start()
        tap(screen, s(com.bralavan.screenreader.R.string.nav_speech))
        tap(screen, s(com.bralavan.screenreader.R.string.nav_sounds))
        tap(screen, s(com.bralavan.screenreader.R.string.pack_title))
        val list = (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).listView
        // Row 1 is built from the pack dialog's adapter.
        val row = list.adapter.getView(1, null, list)
        // The row's accessibility extras carry PreviewCode.pack(1) under this key.
        assertEquals(com.bralavan.screenreader.service.PreviewCode.pack(1),
            row.createAccessibilityNodeInfo().extras.getInt("com.bralavan.screenreader.snd"))
        pick(screen, s(com.bralavan.screenreader.R.string.pack_soft))
        assertEquals("soft", Core.get("sound_pack"))
        assertTrue(screen.text().contains(s(com.bralavan.screenreader.R.string.pack_soft)))
        // Put back to the empty pack name.
        Core.set("sound_pack", "")
    }

    @Test
    fun aPackImportedThroughTheFilePickerBecomesTheReadersPackAndPlays() {
        val svc = Reader.connect()
        try {
            // A pack's file is named after the kind it sounds for: a short 16-bit mono WAV for focus.
            val n = 800
            val wav = File(ctx.filesDir, "focus.wav").apply {
                // The standard 44-byte RIFF WAVE header: RIFF size 36 + n, a 16-byte fmt chunk for
                // PCM, 1 channel, 48 000 Hz, 96 000 bytes per second, block align 2, 16 bits, then
                // the data chunk of n bytes.
                writeBytes(java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                    .putInt(48000).putInt(96000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
                    .apply { repeat(n / 2) { putShort((if (it % 20 < 10) 8000 else -8000).toShort()) } }.array())
            }
            val screen = start()
            tap(screen, s(com.bralavan.screenreader.R.string.nav_speech))
            tap(screen, s(com.bralavan.screenreader.R.string.nav_sounds))
            tap(screen, s(com.bralavan.screenreader.R.string.up_title))
            tap(screen, s(com.bralavan.screenreader.R.string.up_import))
            val open = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
            // The picked WAV is imported, and a naming dialog then comes up asynchronously.
            shadowOf(screen.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
            Reader.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val d = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
            (shadowOf(d).view as android.widget.EditText).setText("Beeps")
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // The name Beeps is saved as the pack id user:beeps.
            Reader.waitFor { Core.get("sound_pack") == "user:beeps" }

            // The reader's pool takes the pack's focus file and plays it once loaded.
            val sp = loadedPool(svc)
            val pack = File(ctx.filesDir, "user_packs/beeps/focus.wav")
            Reader.waitFor {
                // The pool plays a copy under earcons/safe whose name ends with the source file's
                // length and modification time; the test waits until such a copy has been played.
                File(ctx.filesDir, "earcons/safe").listFiles()!!.any {
                    it.name.endsWith("_${pack.length()}_${pack.lastModified()}.wav") && sp.wasPathPlayed(it.absolutePath)
                }
            }
        } finally {
            Core.set("sound_pack", "")
            Reader.stop(svc)
        }
    }

    @Test
    fun testAllSoundsProbesEveryKindAndReportsTheSilencedOne() {
        val svc = Reader.connect()
        try {
            // The focus kind is silenced, and then apply runs on the sound thread so the pool
            // picks up the change.
            Core.set("ec_src_focus", "silent")
            svc.soundH.post { svc.sounds.apply() }
            loadedPool(svc)
            val screen = start()
            tap(screen, s(com.bralavan.screenreader.R.string.nav_speech))
            tap(screen, s(com.bralavan.screenreader.R.string.nav_sounds))
            // (Its title's stand-in text is the user packs row's too.)
            tap(screen, s(com.bralavan.screenreader.R.string.dg_sub))
            // One kind after another, 900 ms apart, then the report.
            Reader.waitFor {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900))
                ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
            }
            // The report names only the silenced kind: its label, the sentence separator, then the
            // silent text.
            assertEquals(s(com.bralavan.screenreader.R.string.snd_k_focus) + s(com.bralavan.screenreader.R.string.sep_sentence) +
                s(com.bralavan.screenreader.R.string.dg_silent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        } finally {
            Core.set("ec_src_focus", "")
            Reader.stop(svc)
        }
    }

    @Test
    fun aSoundKindIsSilencedThenGetsAnImportedFile() {
        // The first kind and its label, so the row and the stored key refer to the same sound.
        val kind = com.bralavan.screenreader.service.Sounds.KINDS[0]
        val label = s(com.bralavan.screenreader.service.Sounds.LABELS[0])
        val screen = start()
        tap(screen, s(com.bralavan.screenreader.R.string.nav_speech))
        tap(screen, s(com.bralavan.screenreader.R.string.nav_sounds))
        tap(screen, label)
        // Choosing the silent source stores "silent" under ec_src_ plus the kind.
        pick(screen, s(com.bralavan.screenreader.R.string.snd_src_silent))
        assertEquals("silent", Core.get("ec_src_$kind"))
        assertTrue(screen.text().contains(s(com.bralavan.screenreader.R.string.snd_src_silent)))

        // A 64-byte file, enough for the picker to hand back.
        val wav = File(ctx.filesDir, "beep.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        tap(screen, label)
        // Choosing the file source leaves a row starting with that label on the page, and tapping
        // it opens the document picker.
        pick(screen, s(com.bralavan.screenreader.R.string.snd_pick_file))
        tap(screen, s(com.bralavan.screenreader.R.string.snd_pick_file))
        val open = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(screen.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        screen.settle()
        // The source switches to file once the picked file is taken.
        assertEquals("file", Core.get("ec_src_$kind"))
        Core.set("ec_src_$kind", "")
    }

    @Test
    fun theAboutPageShowsTheAppsVersion() {
        val screen = start()
        (screen.activity as MainActivity).go(MainActivity.ABOUT)
        // Expects the version label, whitespace, then 1.0; the screen text is the failure message.
        assertTrue(screen.settle().text(), Regex(s(com.bralavan.screenreader.R.string.about_version) + "\\s+1\\.0").containsMatchIn(screen.text()))
    }

    @Test
    fun sendingThePerfLogAnnouncesTheOutcome() {
        val screen = start()
        (screen.activity as MainActivity).go(MainActivity.ADVANCED)
        tap(screen.settle(), s(com.bralavan.screenreader.R.string.perf_send))
        // No address is set, so the send fails and says so.
        Reader.waitFor { ShadowToast.getTextOfLatestToast() == s(com.bralavan.screenreader.R.string.perf_send_fail) }
    }

    @Test
    @Config(shadows = [ReaderServiceTest.ScreenShadow::class])
    fun theOcrPagesTestReadsTheScreenFourSecondsLater() {
        // Skipped when the tesseract binary is missing from that path.
        assumeTrue(File("/usr/bin/tesseract").exists())
        val screen = start()
        (screen.activity as MainActivity).go(MainActivity.OCR)
        tap(screen.settle(), s(com.bralavan.screenreader.R.string.ocr_test))
        // Without a connected service, the test button only shows the off toast.
        assertEquals(s(com.bralavan.screenreader.R.string.ocr_test_off), ShadowToast.getTextOfLatestToast())
        val svc = Reader.connect()
        try {
            // Set after connecting, so the screenshot the delayed test takes shows this image; the
            // text uses Paint's default black colour.
            ReaderServiceTest.ScreenShadow.screen = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).apply { drawColor(Color.WHITE); drawText("Hello 42", 100f, 180f, Paint().apply { textSize = 64f }) }
            }
            tap(screen, s(com.bralavan.screenreader.R.string.ocr_test))
            // The test button waits four seconds before reading, so the main clock is moved on
            // that far.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            Reader.waitFor { Reader.spoken().any { it.contains("Hello 42") } }
        } finally {
            Reader.stop(svc)
        }
    }

    @Test
    fun boostAppliesTheTweaksTurnedOnAndShowsEachOutcome() {
        // The server is installed with granted set, before the activity starts.
        val server = ShizukuServerStandIn(ctx).apply { granted = true; install() }
        // Only sz_idle is turned on, so the report should hold just its line.
        Boost.ITEMS.forEach { Core.set(it.key, if (it.key == "sz_idle") "1" else "0") }
        val screen = start()
        (screen.activity as MainActivity).go(MainActivity.ADVANCED)
        tap(screen.settle(), s(com.bralavan.screenreader.R.string.sz_apply))
        // Waits for the outcome dialog, whose message is the tweak's label followed by ": OK".
        Reader.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == s(com.bralavan.screenreader.R.string.sz_idle) + ": OK" }
        // Unbinds the shell and removes the server so later tests do not see it.
        Shell.unbindNow(); server.uninstall()
    }
}
