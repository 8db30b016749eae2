/*
 * Logs whether an injected tap in one style was completed or cancelled, with its point and time
 * since start. It then runs after in both cases, so the next step proceeds whatever the gesture's
 * fate.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.os.SystemClock

internal class StyleTapCallback(val index: Int, val style: OcrTapStyles.Style, val cx: Float, val cy: Float, val start: Long, val after: () -> Unit): AccessibilityService.GestureResultCallback() {
    override fun onCancelled(g: GestureDescription?) {
            StallLog.note("ocr tap #" + (index + 1) + " style " + style.tag
                + " at " + cx.toInt() + "," + cy.toInt()
                + ": CANCELLED after "
                + (SystemClock.uptimeMillis() - start) + " ms");
            // Calling after on cancel too keeps the following step from depending on the gesture
            // finishing.
            after();
        }

    override fun onCompleted(g: GestureDescription?) {
            StallLog.note("ocr tap #" + (index + 1) + " style " + style.tag
                + " at " + cx.toInt() + "," + cy.toInt()
                + ": completed in "
                + (SystemClock.uptimeMillis() - start) + " ms");
            after();
        }
}
