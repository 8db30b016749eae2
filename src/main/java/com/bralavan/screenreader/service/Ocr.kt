/*
 * Runs screen text recognition passes and reports their results. A request from run is posted to a
 * private handler thread, where captureRegion claims the single busy slot, arms a timeout and
 * shoots a window or display screenshot. recognizeScreen then crops, checks, enlarges and
 * recognises the picture. deliverResult stores the items as the shown set and either reports a
 * probe's change flag or sends the text to the core. Every ending path reaches finishPass, which
 * frees the slot only for the pass whose start time it is given.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

/**
 * Screen OCR: takes a screenshot (of the active app window on Android 14, else of the display),
 * hands it to the text recogniser ([OcrEngine]) and gives the lines to the core, which says them;
 * the items stay shown so touch exploration and taps can reach them (see [shownItems]).
 * All work runs on [h]; one pass at a time ([isBusy]).
 */
class Ocr(val svc: ReaderService) {
    /**
     * Started at construction and stopped only by shutdown; its looper runs every pass.
     */
    private val thread = HandlerThread("fsr-ocr").apply { start() }
    val h = Handler(thread.looper)

    /** Reason of the rescan being run, null for an OCR the user asked for. */
    @Volatile var rescan: String? = null
    /** A probe only compares the screen with the shown items; nothing is said. */
    @Volatile var probe = false
    /** Gets whether a probe found the screen changed (null: nothing to compare). */
    @Volatile var probeDone: ((Boolean?) -> Unit)? = null

    /**
     * True from captureRegion until finishPass is given this pass's start time; while true, new
     * requests are dropped, not queued.
     */
    @Volatile var isBusy = false
        private set
    @Volatile var changedStreak = 0
        private set
    @Volatile private var pendingTest = false
    val testPending get() = pendingTest

    /**
     * Uptime at which the running pass started; timeouts, retries and finishPass compare against
     * it, so a late call for an older pass does nothing.
     */
    @Volatile internal var passAt = 0L
        private set
    private var passKey = 0L
    private var passKind = 0
    private var passRegion = ""
    private var retried = false
    private var nextId = 1

    /** Boxes (l, t, r, b per item, shot pixels), the items, and their texts joined by U+001E. */
    @Volatile private var shown: Triple<IntArray, List<OcrBasics.Item>, String>? = null

    fun shownItems(): Triple<IntArray, List<OcrBasics.Item>, String>? = shown

    fun invalidate() { shown = null }

    fun setTestPending(on: Boolean) { pendingTest = on }

    fun legacyOn() = Core.flag("ocr97_legacy")

    fun str(id: Int): String = svc.getString(id)

    /**
     * Starts a pass: [kind] 0 is the screen, [region] "l t r b" in 1/100000 of the shot, [key] goes
     * back to the core with the result. Ignored while a pass runs. Kind 1 leaves OCR instead: the
     * items are dropped and double taps go back to the screen's nodes.
     */
    fun run(kind: Int, key: Long, region: String) {
        if (kind == 1) { invalidate(); svc.main.post(ServiceActionRunnable(svc, 7)); return }
        // A region string that does not parse becomes a null Rect, which captureRegion stores as
        // empty, so the whole shot is read.
        h.post(DelayedAction(this, kind, key, Rect.unflattenFromString(region), 0))
    }

    private fun shoot(at: Long) {
        // The accessibility screenshot call needs Android 11 (API 30), so older systems fail at
        // once.
        if (Build.VERSION.SDK_INT < 30) { failSaid(0, passKey, "display", str(R.string.ocr_why_display)); return }
        val why = rescan ?: "user"
        // Window shots need Android 14 (API 34); without an active application window the whole
        // display is shot.
        val win = if (Build.VERSION.SDK_INT >= 34) appWindow() else null
        if (win != null) {
            // The window's screen bounds are read before the shot and handed to the callback with
            // the pass key.
            val bounds = Rect().also { win.getBoundsInScreen(it) }
            svc.takeScreenshotOfWindow(win.id, svc.mainExecutor,
                WindowShotCallback(this, bounds, win.id, passKey, false, why, Display.DEFAULT_DISPLAY))
        } else {
            displayShot(this, passKey, why, Display.DEFAULT_DISPLAY)
        }
    }

    private fun appWindow(): AccessibilityWindowInfo? = try {
        svc.windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isActive }
    } catch (_: Throwable) { null }

    /** The screenshot as a software bitmap with a status word ("closed" when the buffer was gone). */
    fun toBitmap(result: AccessibilityService.ScreenshotResult): Pair<Bitmap?, String> {
        // A hardware bitmap cannot be read with getPixels, so it is copied to a software ARGB_8888
        // bitmap. The finally block closes the buffer on every path past the isClosed check. A
        // successful status is the size, such as 1080x2400.
        val hb = result.hardwareBuffer
        if (hb.isClosed) return Pair(null, "closed")
        return try {
            val hw = Bitmap.wrapHardwareBuffer(hb, result.colorSpace) ?: return Pair(null, "format")
            val sw = hw.copy(Bitmap.Config.ARGB_8888, false)
            hw.recycle()
            if (sw == null) Pair(null, "format") else Pair(sw, "${sw.width}x${sw.height}")
        } finally {
            hb.close()
        }
    }

    /** Recognises [bmp] (shot pixels) and delivers the result of pass [key]; runs on [h]. */
    fun recognizeScreen(key: Long, bmp: Bitmap, fromWindow: Boolean, map: OcrBasics.WinMap) {
        // Only display shots set the shared map and shot size here, to the map passed in and the
        // bitmap size.
        if (!fromWindow) {
            OcrBasics.lastMap = map
            OcrFingerGate.shotFromWindow = false
            OcrFingerGate.shotW = bmp.width
            OcrFingerGate.shotH = bmp.height
        }
        val w = bmp.width; val hgt = bmp.height
        // The region must hold exactly four integers, otherwise the whole shot is read. Example:
        // 25000 0 75000 50000 on a 1080x2400 shot gives crop 270, 0, 810, 1200, with Long math and
        // every edge clamped into the shot.
        val r = passRegion.trim().split(' ').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
        val crop = if (r == null) Rect(0, 0, w, hgt)
            else Rect((r[0].toLong() * w / 100000).toInt().coerceIn(0, w), (r[1].toLong() * hgt / 100000).toInt().coerceIn(0, hgt),
                (r[2].toLong() * w / 100000).toInt().coerceIn(0, w), (r[3].toLong() * hgt / 100000).toInt().coerceIn(0, hgt))
        // A crop narrower or shorter than 8 pixels, including an inverted region with negative
        // width, ends the pass as a region failure.
        if (crop.width() < 8 || crop.height() < 8) { failSaid(0, key, "region", str(R.string.ocr_why_window)); return }
        val px = IntArray(crop.width() * crop.height())
        bmp.getPixels(px, 0, crop.width(), crop.left, crop.top, crop.width(), crop.height())
        if (OcrRegions.blackFraction(OcrRegions.gray(px)) > 0.98f) { failSaid(0, key, "black", str(R.string.ocr_black)); return }
        // The core greys and stretches the picture, and says how much to enlarge it.
        Core.ocrPreprocess(px)
        // A median grey under 96, measured after preprocessing, marks the picture dark for the
        // core's upscale choice.
        val dark = OcrRegions.percentile(OcrRegions.gray(px), 50) < 96
        val scale = Core.ocrUpscale(crop.width(), crop.height(), dark).coerceAtLeast(1f)
        var input = Bitmap.createBitmap(px, crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
        if (scale > 1f) input = Bitmap.createScaledBitmap(input, (crop.width() * scale).toInt(), (crop.height() * scale).toInt(), true)
        val lang = Core.get("ocr_lang").ifEmpty { "en" }
        // With no recogniser installed the call returns null, and a thrown error is logged and
        // turned into null; both end the pass as an engine failure.
        val hits = try { OcrEngine.recognize(input, lang) } catch (e: Throwable) { Log.w(TAG, "recognizer", e); null }
        input.recycle()
        if (hits == null) { failSaid(0, key, "engine", str(R.string.ocr_why_internal)); return }
        // Boxes back to shot pixels.
        val raw = hits.map { hit ->
            val b = IntArray(4) { i -> (hit.b[i] / scale).toInt() + if (i % 2 == 0) crop.left else crop.top }
            OcrBasics.Item(b, OcrRegions.clean(hit.text), hit.conf, hit.button)
        }
        // Filtered-out text can come back: keepSome refills from the raw hits when only buttons
        // survive, and blocks then joins fragments and orders rows.
        val cleaned = raw.filter { OcrRegions.meaningful(it.text) }
        val items = OcrCleanup.blocks(OcrCleanup.keepSome(raw, cleaned))
        deliverResult(this, key, items, scale)
    }

    /** Ends the pass with [text] said (nothing said for a probe, which gets null). */
    fun failSaid(id: Int, key: Long, why: String, text: String) {
        Log.i(TAG, "ocr failed ($why) key=$key id=$id")
        // The probe callback is taken and cleared before it is posted to the main thread, so it
        // fires at most once, with null.
        if (probe) { val d = probeDone; probeDone = null; svc.main.post { d?.invoke(null) } }
        else Core.speak(text, true, false)
        finishPass(this, passAt)
    }

    /** A protected (secure) window can't be read: said, and the pass ends. */
    fun protectedSaid(key: Long, secure: Boolean, why: String) =
        failSaid(0, key, why, str(if (secure) R.string.ocr_why_secure else R.string.ocr_why_access))

    fun shutdown() {
        h.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    companion object {
        private const val TAG = "FSR.Ocr"
        const val TIMEOUT_MS = 20_000L
        const val RETRY_MS = 350L

        /** The posted part of [run]: [region] is "l t r b" as a Rect (null when it didn't parse). */
        @JvmStatic fun captureRegion(ocr: Ocr, kind: Int, key: Long, region: Rect?) {
            if (ocr.isBusy) return
            ocr.isBusy = true
            val now = SystemClock.uptimeMillis()
            ocr.passAt = now; ocr.passKey = key; ocr.passKind = kind; ocr.passRegion = region?.flattenToString().orEmpty(); ocr.retried = false
            // The timeout is posted before the shot, so even a shot that never calls back ends the
            // pass.
            ocr.h.postDelayed(OcrRunnable(ocr, now, 0), TIMEOUT_MS)
            ocr.shoot(now)
        }

        /** A pass still running TIMEOUT_MS after [time] is given up. */
        @JvmStatic fun checkTimeout(ocr: Ocr, time: Long) {
            // Both checks keep a timeout from an older pass from ending a newer one.
            if (ocr.isBusy && ocr.passAt == time) ocr.failSaid(0, ocr.passKey, "timeout", ocr.str(R.string.ocr_why_internal))
        }

        /** Shoots once more for the pass started at [time] (the system refused a shot too soon after another). */
        @JvmStatic fun retryPass(ocr: Ocr, time: Long) {
            // Only one retry is made: a second too-soon refusal goes to checkTimeout and, with the
            // pass still running, ends it at once as a timeout.
            if (ocr.isBusy && ocr.passAt == time && !ocr.retried) { ocr.retried = true; ocr.shoot(time) }
            else checkTimeout(ocr, time)
        }

        @JvmStatic fun finishPass(ocr: Ocr, time: Long) {
            if (ocr.passAt != time) return
            ocr.isBusy = false
            ocr.rescan = null
            ocr.probe = false
        }

        /** Shows [items] and says them through the core; a probe only reports whether they changed. */
        @JvmStatic fun deliverResult(ocr: Ocr, key: Long, items: List<OcrBasics.Item>, scale: Float) {
            val boxes = IntArray(items.size * 4)
            items.forEachIndexed { i, it -> System.arraycopy(it.b, 0, boxes, i * 4, 4) }
            // Texts are joined by U+001E, with button texts marked by a leading U+0001, the form
            // that itemText takes apart.
            val texts = items.joinToString("\u001E") { (if (it.button) "\u0001" else "") + it.text }
            val before = ocr.shown
            // Changed when nothing was shown before or the word sets overlap below 0.8.
            val changed = before == null || !OcrBoundedPass.sameWords(before.third, texts)
            ocr.changedStreak = if (changed) ocr.changedStreak + 1 else 0
            ocr.shown = Triple(boxes, items, texts)
            if (ocr.probe) {
                val d = ocr.probeDone; ocr.probeDone = null
                ocr.svc.main.post { d?.invoke(changed) }
            } else {
                val text = items.joinToString("\n") { it.text }
                if (ocr.pendingTest) { ocr.pendingTest = false; Log.i(TAG, "ocr test: $text") }
                ocr.svc.ocrShown(items.isNotEmpty())
                // An empty result says the try-again text. Otherwise the core gets a new id, the
                // scale in thousandths (1.5 gives 1500), a zero per item, the button flags and the
                // texts one per line.
                if (items.isEmpty()) Core.speak(ocr.str(R.string.ocr_try), true, false)
                else Core.ocrResult(ocr.nextId++, (scale * 1000).toLong(), IntArray(items.size) { 0 },
                    BooleanArray(items.size) { items[it].button }, text)
            }
            finishPass(ocr, ocr.passAt)
        }
    }
}

/** Whole-display screenshot for pass [key], used without (or instead of) a window shot. */
internal fun displayShot(ocr: Ocr, key: Long, why: String, displayCode: Int) {
    // The callback runs on the main executor; only the buffer conversion happens there, and the
    // rest is posted to the OCR handler.
    ocr.svc.takeScreenshot(displayCode, ocr.svc.mainExecutor, object : AccessibilityService.TakeScreenshotCallback {
        override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
            val got = try { ocr.toBitmap(result) } catch (e: Throwable) { Pair(null, "?") }
            ocr.h.post {
                val bmp = got.first
                if (bmp == null) { ocr.failSaid(0, key, "format", ocr.str(R.string.ocr_why_format)); return@post }
                try { ocr.recognizeScreen(key, bmp, false, OcrBasics.WinMap.NONE) }
                catch (e: Throwable) { Log.w("FSR.Ocr", "display ocr", e); ocr.failSaid(0, key, "crash", ocr.str(R.string.ocr_why_crash)) }
                bmp.recycle()
            }
        }
        override fun onFailure(errorCode: Int) {
            ocr.h.post {
                when (errorCode) {
                    // A too-soon refusal schedules one retry after RETRY_MS for the pass that is
                    // current when the error is handled.
                    AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT -> ocr.h.postDelayed(OcrRunnable(ocr, ocr.passAt, 1), Ocr.RETRY_MS)
                    AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW -> ocr.protectedSaid(key, true, why)
                    AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS -> ocr.protectedSaid(key, false, why)
                    AccessibilityService.ERROR_TAKE_SCREENSHOT_INVALID_DISPLAY -> ocr.failSaid(0, key, "display", ocr.str(R.string.ocr_why_display))
                    else -> ocr.failSaid(0, key, "internal $errorCode", ocr.str(R.string.ocr_why_internal))
                }
            }
        }
    })
}

/**
 * A window shot gave nothing: the whole display is shot instead, unless the window was black
 * (then there is nothing to read and that is said).
 */
internal fun windowShotNone(black: Boolean, ocr: Ocr, key: Long, why: String, displayCode: Int) {
    if (black) ocr.failSaid(0, key, "black", ocr.str(R.string.ocr_black))
    else displayShot(ocr, key, why, displayCode)
}
