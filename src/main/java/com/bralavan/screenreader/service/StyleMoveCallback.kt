/*
 * Finishes a two-part move touch. When the first stroke completes, it continues that stroke to the
 * offset point and dispatches the result with cb. Cancellation of the first part, a throw from
 * continueStroke, or a refused dispatch each run after, so the caller is not left waiting.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path

internal class StyleMoveCallback(private val firstStroke: GestureDescription.StrokeDescription, private val strokes: List<OcrTapStyles.Stroke>, private val after: () -> Unit, private val service: ReaderService, private val cb: StyleTapCallback, private val cx:Float, private val stroke: OcrTapStyles.Stroke, private val cy:Float, private val index:Int): AccessibilityService.GestureResultCallback() {
    override fun onCancelled(g: GestureDescription?) {
            StallLog.note(
                "ocr tap #" + (index + 1) + " style move: first part CANCELLED"
            );
            after();
        }

    override fun onCompleted(g: GestureDescription?) {
            /*second part of the same stroke, which ends the touch*/
            val p = Path();
            // The touch ends at the tap centre plus the stroke's offset; cx 100 with dx 12 ends at
            // x 112.
            p.moveTo(cx + stroke.dx, cy + stroke.dy);
            val s = try {
                // strokes needs at least two entries, since strokes[1] gives the second part's
                // duration. willContinue false lifts the finger, and continueStroke throws if the
                // first stroke was not built to continue.
                firstStroke.continueStroke(
                    p, 0, strokes[1].dur, false
                );
            } catch (t: Throwable) {
                StallLog.note("ocr tap move: continue threw " + t);
                after();
                return;
            }
            // On success the outcome arrives at cb on the main handler rather than here.
            if (!service.dispatchGesture(
                    GestureDescription.Builder().addStroke(s).build(), cb, service.main
                )) after();
        }
}
