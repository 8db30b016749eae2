/*
 * Drives the reader's accessibility service under Robolectric, mostly through Reader.connect, and
 * feeds it what the system would: hover events, gestures, window lists, broadcasts and stored
 * config. Each test then polls an outcome until it appears, such as the spoken text, a toast, a
 * sound pool play, the bytes written to an AudioTrack or the Core stats. The nested shadow classes
 * supply platform behaviour the Robolectric shadows lack: child and root lookups with a prefetch
 * argument, the service's focused node, and the bitmap behind a hardware screenshot buffer. Their
 * companion fields are static state that a test sets before it triggers the service. The svc field
 * holds whichever service a test created, so the @After hook can stop and destroy it even when the
 * test failed partway.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.content.BroadcastReceiver
import com.bralavan.screenreader.interop.Interop
import com.bralavan.screenreader.interop.InteropReceiver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.ui.Reader
import com.privarix.app.OutsideServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The reader's service on Robolectric: connected as the system does, fed events and gestures. */
@RunWith(RobolectricTestRunner::class)
class ReaderServiceTest {
    /**
     * The application context, used to build views, preferences, files and broadcasts.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Set by connected() or by hand in tests that build the service themselves, and read only in
     * stop().
     */
    private var svc: ReaderService? = null

    @After
    fun stop() {
        // Stops the reader first, then runs the service's own teardown; when a test never created
        // a service, svc is null and both steps are skipped.
        svc?.let { s -> s.readerStop(); s.onDestroy() }
    }

    /** The service as the system starts it with the reader switched on (the home page's toggle). */
    private fun connected(): ReaderService = Reader.connect().also { svc = it }

    /**
     * Both test classes wait through Reader's shared helper, so every asynchronous check in this
     * file polls the same way.
     */
    private fun waitFor(what: () -> Boolean) = Reader.waitFor(what)

    /**
     * Tests read this list either by its last entry (the latest utterance) or as a whole, for
     * replies spoken in several chunks.
     */
    private fun spoken(): List<String> = Reader.spoken()

    /**
     * Builds a node from a real TextView and also sets its text directly, then marks it visible
     * and enabled with a box 400 wide and 80 tall; for example, top 100 gives Rect(0, 100, 400,
     * 180), so items placed at 100, 200 and 300 never overlap.
     */
    private fun item(text: String, top: Int): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain(TextView(ctx).apply { this.text = text }).apply {
            setText(text)
            isVisibleToUser = true
            isEnabled = true
            setBoundsInScreen(Rect(0, top, 400, top + 80))
        }

    /**
     * Acts out touch exploration: the service gets a hover-enter event carrying the node's class
     * name and text, delivered straight to onAccessibilityEvent rather than through the system.
     */
    private fun hover(s: ReaderService, node: AccessibilityNodeInfo) {
        val e = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
        e.className = node.className
        e.text.add(node.text)
        // The plain event constructor cannot attach a source node, so the shadow sets it.
        shadowOf(e).setSourceNode(node)
        s.onAccessibilityEvent(e)
    }

    @Test
    fun connectingStartsTheReaderWithItsCoreAndSpeech() {
        val s = connected()
        // A connected service has its reader on, is the one registered as ReaderService.instance,
        // and is the sink for Core's effects once Core is ready.
        assertTrue(s.readerActive)
        assertSame(s, ReaderService.instance)
        assertTrue(Core.ready)
        assertSame(s, Core.effects)
    }

    @Test
    fun theHomeToggleStartsAndStopsTheConnectedReader() {
        // Mix mode is turned off first, so onServiceConnected finds the reader switched off.
        MixMode.set(ctx, false)
        // setupService creates the service but does not connect it.
        val s = Robolectric.setupService(ReaderService::class.java)
        svc = s
        // onServiceConnected is protected and declared on AccessibilityService, so reflection on
        // that class invokes it as the system would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s)
        // Connected with the reader switched off, the service stays quiet until mix mode turns it on.
        assertFalse(s.readerActive)
        // toggle returns the new state, true and then false, and readerActive follows each flip
        // while the service stays connected.
        assertTrue(MixMode.toggle(ctx))
        assertTrue(s.readerActive)
        assertFalse(MixMode.toggle(ctx))
        assertFalse(s.readerActive)
    }

    @Test
    fun aTouchedItemIsSpokenThroughTextToSpeech() {
        val s = connected()
        hover(s, item("Hello", 100))
        waitFor { spoken().lastOrNull() == "Hello" }
    }

    @Test
    fun aSwipeRightMovesToTheNextItemAndSpeaksIt() {
        val s = connected()
        // Both items are hovered and focus then returns to First, so the reader has met Second
        // before the swipe right that should land on it.
        val first = item("First line", 100)
        hover(s, first)
        waitFor { spoken().lastOrNull() == "First line" }
        hover(s, item("Second line", 200))
        waitFor { spoken().lastOrNull() == "Second line" }
        hover(s, first)
        waitFor { spoken().lastOrNull() == "First line" }
        // onGesture returns true for a gesture the service handled.
        assertTrue(s.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_RIGHT, 0, emptyList())))
        waitFor { spoken().lastOrNull() == "Second line" }
    }

    @Test
    fun aPoliteSpeakStillQueuedWhenSpeechStopsIsReleased() {
        val s = connected()
        // The speech thread (the newest "fsr-tts") is held busy, so the speak waits in its queue.
        val tts = Thread.getAllStackTraces().keys.filter { it.name == "fsr-tts" }.maxBy { it.id } as HandlerThread
        val busy = CountDownLatch(1)
        // The posted block holds the thread on the latch until countDown, so the speak below stays
        // queued behind it.
        Handler(tts.looper).post { busy.await() }
        // 0x40000001 is only the value this test sends and then looks for in speech_done.
        s.speech.speak("Next line", false, 0x40000001)
        // Speech is stopped while the speak is still queued; after release, the stats must still
        // record the same value as done.
        s.speech.stopNow()
        busy.countDown()
        waitFor { JSONObject(Core.stats()).getInt("speech_done") == 0x40000001 }
    }

    /** A node's children and a window's root, which Robolectric keeps only for the calls without a prefetch strategy. */
    @Implements(AccessibilityNodeInfo::class)
    class TreeShadow : ShadowAccessibilityNodeInfo() {
        /**
         * The plain getChild(index) is the overload the base shadow serves, so the prefetch
         * overload is forwarded to it.
         */
        @Implementation
        protected fun getChild(index: Int, prefetch: Int): AccessibilityNodeInfo? = getChild(index)
    }

    @Implements(AccessibilityWindowInfo::class)
    class WindowShadow : ShadowAccessibilityWindowInfo() {
        /**
         * Forwards to the getRoot() overload the base shadow serves.
         */
        @Implementation
        protected fun getRoot(prefetch: Int): AccessibilityNodeInfo? = getRoot()
    }

    @Test
    @Config(shadows = [TreeShadow::class, WindowShadow::class])
    fun swipesMoveThroughTheItemsOfTheWindowTheSystemReports() {
        val s = connected()
        val root = AccessibilityNodeInfo.obtain().apply { isVisibleToUser = true }
        // The three children sit at tops 100, 200 and 300, in the same order as their names.
        listOf("First", "Second", "Third").forEachIndexed { i, t -> shadowOf(root).addChild(item(t, 100 * (i + 1))) }
        val win = AccessibilityWindowInfo.obtain()
        // One active application window, id 7, whose root is the node built above.
        shadowOf(win).apply { setId(7); setType(AccessibilityWindowInfo.TYPE_APPLICATION); setActive(true); setRoot(root) }
        // The cast reaches the AccessibilityService shadow, whose setWindows feeds the window list
        // the walker asks for.
        shadowOf(s as AccessibilityService).setWindows(listOf(win))
        // A window-state change is the event that makes the reader walk the window again.
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        // The event's frame passes, then the reader's walker fetches the window list and walks the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Runs whatever the event posted to the walker's own thread.
        shadowOf(s.walker.looper).idle()
        // Three right swipes expect First, Second and Third in turn, then one left swipe expects
        // Second. The first swipe speaks First, so the reader starts before the first item.
        for ((g, said) in listOf("First", "Second", "Third").map { AccessibilityService.GESTURE_SWIPE_RIGHT to it } +
            (AccessibilityService.GESTURE_SWIPE_LEFT to "Second")) {
            assertTrue(s.onGesture(AccessibilityGestureEvent(g, 0, emptyList())))
            waitFor { spoken().lastOrNull() == said }
            // A second apart, as a user swipes: quicker repeats count as a burst's copies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    @Test
    fun focusingAnItemPlaysTheFocusEarcon() {
        val s = connected()
        // pool is private in Sounds, so reflection reads it.
        val pool = Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }
        // The pool is created after connecting rather than at once, so the test waits for it.
        waitFor { pool.get(s.sounds) != null }
        val sp = shadowOf(pool.get(s.sounds) as SoundPool)
        // SoundPool reports the earcon files loaded, as the platform does once they are decoded.
        val wavs = File(ctx.filesDir, "earcons").walk().filter { it.isFile && it.name.endsWith(".wav") }.toList()
        // Makes sure there are earcon files to report, so the play check below cannot pass with
        // nothing to check.
        assertTrue(wavs.isNotEmpty())
        // Each report is wrapped, so a failure on one file does not stop the rest.
        wavs.forEach { runCatching { sp.notifyPathLoaded(it.absolutePath, true) } }
        // Drops plays recorded before the hover, so only the focus sound can satisfy the check.
        sp.clearPlayed()
        hover(s, item("Settings", 100))
        // The earcon is one of the kinds' samples, not the warm-up sound.
        waitFor { wavs.any { it.name != "warm48.wav" && sp.wasPathPlayed(it.absolutePath) } }
        waitFor { spoken().lastOrNull() == "Settings" }
    }

    @Test
    fun aGestureGivenAnActionInTheConfigRunsIt() {
        val s = connected()
        // SR_1_SWIPE_UP is the key that the one-finger GESTURE_SWIPE_UP below resolves to.
        // setGestureActions returns true when it stores the action list.
        assertTrue(Core.setGestureActions("SR_1_SWIPE_UP", """[{"type":"SHOW_TOAST","param":"Swiped up"}]"""))
        assertTrue(s.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_UP, 0, emptyList())))
        waitFor { ShadowToast.getTextOfLatestToast() == "Swiped up" }
    }

    @Test
    fun inProcessEspeakSynthesizesSpeechToTheAudioTrack() {
        var bytes = 0
        // The listener adds up the bytes written to any AudioTrack; it runs off the test thread,
        // so both the sum and the read lock on the test instance.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(this) { bytes += data.size } }
        // The engine is built and started on its own, without a connected service, and speaks only
        // after ok turns true.
        val tts = InProcTts(ctx)
        tts.start()
        waitFor { tts.ok }
        tts.speak("Hello there", false)
        // About half a second of 16-bit samples at least.
        waitFor { synchronized(this) { bytes } > 10_000 }
        // Shutting down releases the engine so it does not carry into later tests.
        tts.shutdown()
    }

    /** The system's accessibility focus, which Robolectric's service does not keep. */
    @Implements(AccessibilityService::class)
    class FocusShadow : ShadowAccessibilityService() {
        /**
         * Returns the stored node whatever focus type is asked for.
         */
        @Implementation
        protected fun findFocus(focus: Int): AccessibilityNodeInfo? = focused

        /**
         * A static field, so a test sets it before running the feature and clears it afterwards.
         */
        companion object { var focused: AccessibilityNodeInfo? = null }
    }

    private fun withGeminiKey() {
        OutsideServices.start()
        // commit writes synchronously, so the key is stored before the feature reads it.
        ctx.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).edit().putString("gemini_key", "test-key").commit()
    }

    @Test
    fun screenSummarySendsTheScreenToGeminiAndSpeaksTheReply() {
        val s = connected()
        withGeminiKey()
        // The feature runs only with its flag set.
        Core.setFlag(ScreenSummary.FLAG, true)
        // The active window's root is a single text node, so its text is the whole screen.
        shadowOf(s as AccessibilityService).setRootInActiveWindow(item("Inbox with three new messages", 0))
        ScreenSummary.run(s)
        // The joined reply must echo the prompt and include the screen text that was sent.
        waitFor { spoken().joinToString(" ").let { it.contains("You asked:") && it.contains("Inbox with three new messages") } }
    }

    @Test
    @Config(shadows = [FocusShadow::class])
    fun translateSendsTheFocusedTextToGeminiAndSpeaksTheReply() {
        val s = connected()
        withGeminiKey()
        Core.setFlag(AiTranslator.FLAG, true)
        // The shadow hands this node back as the service's focus, and its text is what gets
        // translated.
        FocusShadow.focused = item("Good morning", 0)
        AiTranslator.run(s)
        // The reply is spoken in chunks, a sentence each.
        waitFor { spoken().joinToString(" ").let { it.contains("You asked: Translate") && it.contains("into Arabic") && it.contains("Good morning") } }
        // Cleared so later tests using this shadow start with no focus.
        FocusShadow.focused = null
    }

    /** The screen's pixels: Robolectric's screenshot buffer is empty, so the wrapped bitmap is the one fed here. */
    @Implements(value = Bitmap::class, callNativeMethodsByDefault = true)
    class ScreenShadow : ShadowNativeBitmap() {
        companion object {
            /**
             * Set by tests before the service takes a screenshot; while it is null,
             * wrapHardwareBuffer returns null.
             */
            var screen: Bitmap? = null

            @JvmStatic
            @Implementation
            fun wrapHardwareBuffer(buffer: HardwareBuffer, space: ColorSpace?): Bitmap? = screen?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    /** The reader connected over a screen that shows text, dark on white. */
    private fun connectedOver(text: String): ReaderService {
        // The test is skipped, not failed, when the tesseract binary is missing from that path.
        assumeTrue(File("/usr/bin/tesseract").exists())
        // A 900 by 300 white image with black anti-aliased 64-pixel text on a baseline at y 180.
        ScreenShadow.screen = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawText(text, 60f, 180f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
            }
        }
        // The screen is set before connecting, so the service's first screenshot already sees it.
        return connected()
    }

    @Test
    @Config(shadows = [ScreenShadow::class])
    fun aGestureSetToOcrScreenReadsTheScreenAloud() {
        val s = connectedOver("Gate 12 closes 07:55")
        // Binds the one-finger swipe up to screen OCR; the reset at the end restores the default
        // for later tests.
        assertTrue(Core.setGestureActions("SR_1_SWIPE_UP", """[{"type":"READER_OCR_SCREEN"}]"""))
        assertTrue(s.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_UP, 0, emptyList())))
        waitFor { spoken().any { it.contains("Gate 12 closes 07:55") } }
        Core.resetGesture("SR_1_SWIPE_UP")
    }

    @Test
    @Config(shadows = [ScreenShadow::class])
    fun aWindowWithNoReadableNodesIsReadByOcr() {
        val s = connectedOver("Gate 12 closes 07:55")
        // The root carries only a package name, with no text and no children, so the window has
        // nothing for the reader to read.
        shadowOf(s as AccessibilityService).setRootInActiveWindow(
            AccessibilityNodeInfo.obtain().apply { packageName = "com.example.game"; isVisibleToUser = true })
        // A second after the last gesture, the service checks the window it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Called directly, since the check is not driven by an event here.
        s.autoOcrCheck()
        waitFor { spoken().any { it.contains("Gate 12 closes 07:55") } }
    }

    @Test
    @Config(shadows = [ScreenShadow::class])
    fun describeSendsTheScreenImageToGeminiAndSpeaksTheReply() {
        val s = connected()
        withGeminiKey()
        Core.setFlag(AiDescriber.FLAG, true)
        // A plain 200 by 100 blue image is the picture sent.
        ScreenShadow.screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        AiDescriber.run(s)
        // The stand-in answers with what it was sent: the request and the size of the picture.
        waitFor { spoken().joinToString(" ").let { it.contains("You asked:") && it.contains("bytes") } }
    }

    @Test
    fun anInteropSpeakBroadcastIsSpokenAndItsReceiverAsksSendersForTheLinkPermission() {
        connected()
        // Without this flag, outside broadcasts are not accepted.
        Core.setFlag("allow_external", true)
        // Setting the package makes the broadcast explicit, so it reaches this app's own receiver.
        ctx.sendBroadcast(Intent("com.bralavan.screenreader.action.SPEAK").setPackage(ctx.packageName).putExtra("text", "From outside"))
        waitFor { spoken().lastOrNull() == "From outside" }
        // Senders without the permission are refused by the system, which Robolectric doesn't
        // enforce for receivers of the manifest: the receiver must ask for it.
        val info = ctx.packageManager.getReceiverInfo(ComponentName(ctx, InteropReceiver::class.java), 0)
        // The receiver's declared permission is read from the manifest, which is how senders
        // without it are kept out.
        assertEquals("com.bralavan.permission.LINK", info.permission)
    }

    @Test
    fun anInteropBroadcastWhoseFromExtraNamesThisAppIsRefusedWhileOtherAppsAreNotAllowed() {
        connected()
        Core.setFlag("allow_external", false)
        var code = 0
        // An ordered broadcast with a final receiver, so the result code set by the app's receiver
        // can be read; code starts at 0, which lets waitFor see when the final receiver has run.
        ctx.sendOrderedBroadcast(Intent(Interop.ACTION_SPEAK).setPackage(ctx.packageName).putExtra("text", "Claimed").putExtra("from", ctx.packageName),
            null, object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { code = resultCode } }, null, 0, null, null)
        waitFor { code != 0 }
        // With allow_external off, even a from extra naming this app gets RES_DISABLED.
        assertEquals(Interop.RES_DISABLED, code)
    }
}
