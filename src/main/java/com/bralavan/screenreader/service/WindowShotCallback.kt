/*
 * Handles the outcome of an accessibility screenshot of one window and feeds it to OCR. Both
 * outcomes are posted to ocr.h, so bitmap handling, shared-state writes and error reporting run on
 * that handler. A usable bitmap gets a map from shot pixels to screen coordinates. That map is
 * published to OcrBasics and OcrFingerGate before recognizeScreen runs. A missing bitmap or a
 * failed shot goes to windowShotNone, except failure code 6, which is reported as a secure window.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.util.Log
import com.bralavan.screenreader.R

internal class WindowShotCallback(
    private val ocr: Ocr,
    private val bounds: Rect,
    private val id: Int,
    private val key: Long,
    private val black: Boolean,
    private val why: String,
    private val displayCode: Int
) : AccessibilityService.TakeScreenshotCallback {
    override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
        // Conversion runs on the callback's thread. Any throw becomes a missing bitmap with reason
        // "?", which then takes the no-shot path.
        val got = try {
            ocr.toBitmap(result)
        } catch (e: Throwable) {
            Pair(null, "?")
        }
        ocr.h.post {
            try {
                val h = got.first
                val k = got.second
                if (h == null) {
                    // Only the "closed" reason is also counted by PerfLog before falling back.
                    if (k == "closed") {
                        PerfLog.ocrClosed()
                    }
                    windowShotNone(black, ocr, key, why, displayCode)
                    return@post
                }
                Log.i("FSR.Ocr", "ocr: window shot ok $k")
                // The map translates shot pixels to screen coordinates using the window bounds and
                // the shot size; legacy mode uses NONE instead.
                val map = if (ocr.legacyOn()) OcrBasics.WinMap.NONE
                else OcrBasics.winMap(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.bottom,
                    h.width,
                    h.height
                )
                // Recorded before recognition, so code that reads these shared fields sees this
                // shot's map and size.
                OcrBasics.lastMap = map
                OcrFingerGate.shotFromWindow = true
                OcrFingerGate.shotW = h.width
                OcrFingerGate.shotH = h.height
                StallLog.note(
                    (("ocr window map: window " + id + " bounds=[" + bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom) + "] shot=" + h.width + "x" + h.height) + " display=" + ocr.svc.resources.displayMetrics.widthPixels + "x" + ocr.svc.resources.displayMetrics.heightPixels + (((" -> dx=" + map.dx + " dy=" + map.dy) + " sx=" + String.format(
                        "%.3f",
                        *arrayOf(map.sx)
                    )) + " sy=" + String.format("%.3f", *arrayOf(map.sy)))
                )
                ocr.recognizeScreen(key, h, true, map)
                // Recycled right after recognizeScreen returns, so recognition must not keep the
                // bitmap.
                h.recycle()
            } catch (e: Throwable) {
                Log.w("FSR.Ocr", "window ocr", e)
                StallLog.note("ocr crash (window): " + e)
                // Any throw from mapping or recognition is logged and reported as a crash for this
                // key.
                ocr.failSaid(
                    0,
                    key,
                    "crash",
                    ocr.str(R.string.ocr_why_crash)
                )
            }
        }
    }

    override fun onFailure(errorCode: Int) {
        ocr.h.post {
            StallLog.note("ocr window shot failed: code " + errorCode)
            Log.i("FSR.Ocr", "ocr window shot failed: code " + errorCode)
            if (errorCode == 6) ocr.protectedSaid(key, true, "secure-window")
            else windowShotNone(black, ocr, key, why, displayCode)
        }
    }
}
