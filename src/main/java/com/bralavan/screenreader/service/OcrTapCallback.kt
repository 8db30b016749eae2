/*
 * Receives the system's verdict on one injected OCR tap and logs its point, duration and elapsed
 * time. If a first attempt is cancelled, the same point is sent again once through ocrDispatch
 * after 150 ms with the retry flag set. A cancelled retry is only logged, so each tap is sent at
 * most twice.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.os.SystemClock

/**
 * cx and cy are the logged coordinates, x and y are what a retry re-sends, and start is the uptime
 * when the gesture went out.
 */
internal class OcrTapCallback(val index: Int, val retry: Boolean, val cx: Float, val cy: Float, val duration: Long, val start: Long, val service: ReaderService, val x: Float, val y: Float): AccessibilityService.GestureResultCallback() {
    override fun onCancelled(g: GestureDescription?) {
            // The tap number is logged one-based, so index 2 shows as #3.
            StallLog.note("ocr tap #" + (index + 1) + (if (retry) " retry" else "")
                + " at " + cx.toInt() + "," + cy.toInt() + " (" + duration
                + " ms): CANCELLED after "
                + (SystemClock.uptimeMillis() - start) + " ms");
            /*retry the same point once after a short delay*/
            if (!retry) {
                service.main.postDelayed(
                    { retryOcrTap(service, x, y, index) }, 150
                );
            }
        }

    override fun onCompleted(g: GestureDescription?) {
            StallLog.note("ocr tap #" + (index + 1) + (if (retry) " retry" else "")
                + " at " + cx.toInt() + "," + cy.toInt() + " (" + duration
                + " ms): completed in "
                + (SystemClock.uptimeMillis() - start) + " ms");
        }

    fun retryOcrTap(service: ReaderService, x: Float, y: Float, index: Int) {
        // The retry always uses 220 ms and retry=true, so its own cancellation schedules nothing
        // further.
        service.ocrDispatch(x, y, 220, index, true);
    }
}
