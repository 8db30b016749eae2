/*
 * Acts on the picture comparison that follows a tap in one style. True clears the busy gate,
 * remembers the style for the package and persists the memory. False starts a direct-touch pass,
 * or in legacy mode tries the next style in order until none remain. Null means there was nothing
 * to compare.
 */
package com.bralavan.screenreader.service

import android.content.Context

internal class TapStyleResult(val service: ReaderService, val generation: Int, val style: OcrTapStyles.Style, val pkg: String, val styleIndex: Int, val order: List<OcrTapStyles.Style>, val x: Float, val y: Float, val tapNumber: Int, val askedAt: Long): (Boolean?) -> Unit {
    override fun invoke(changed: Boolean?) {
            // A verdict from an older tap job is dropped, so a late comparison cannot act on a
            // newer tap.
            if (!service.tapJob.current(generation)) return;
            if (changed == true) {
                /*after an injected touch changes the picture, clear the busy gate*/
                service.tapBusyUntil = 0L;
                service.earlyDisarm("injected tap worked");
                StallLog.note("ocr tap style " + style.tag
                    + ": picture changed -> remembered for " + pkg);
                /*remember the style that worked for this package*/
                service.tapMemory.worked(pkg, style);
                service.passRemember(pkg, false);
                // Saving is best effort: if it throws, tapMemory already holds the style for this
                // session.
                try {
                    service.getSharedPreferences(
                        "fsr_tap100", Context.MODE_PRIVATE
                    ).edit()
                        .putString("styles", service.tapMemory.dump())
                        .apply();
                } catch (_: Throwable) {
                }
            } else if (changed == false) {
                /*direct touch, or in legacy mode the next style*/
                if (!OcrBoundedPass.legacy) {
                    StallLog.note("ocr tap style " + style.tag
                        + ": picture unchanged -> direct touch");
                    service.passStart(
                        "injected " + style.tag + " did nothing"
                    );
                } else
                if (styleIndex + 1 < order.size) {
                    StallLog.note("ocr tap style " + style.tag
                        + ": picture unchanged -> next style "
                        + order[styleIndex + 1].tag);
                    // Generation, point, tap number, package, order and askedAt carry forward
                    // unchanged, so the next verdict is checked against the same job.
                    service.tapWhenFree(
                        generation, x, y, tapNumber, pkg, order,
                        styleIndex + 1, askedAt
                    );
                } else {
                    service.tapBusyUntil = 0L;
                    service.earlyDisarm("no style worked (legacy)");
                    StallLog.note("ocr tap: no style changed the picture ("
                        + order.joinToString(",", transform = StyleTagFormatterLegacy) + ")");
                }
            } else {
                /*null: there was nothing to compare*/
                StallLog.note("ocr tap style " + style.tag
                    + ": no picture to compare");
                // Outside legacy mode a missing comparison also falls back to the direct-touch
                // pass; in legacy mode nothing more happens.
                if (!OcrBoundedPass.legacy) service.passStart("no picture check");
            }
        }
}
