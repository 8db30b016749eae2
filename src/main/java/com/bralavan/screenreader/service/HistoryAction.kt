/*
 * Acts on a menu choice for one history entry: a nonzero choice sends the saved PendingIntent, and
 * a zero choice or a send that throws calls Core with the entry's id instead.
 */
package com.bralavan.screenreader.service

import android.app.PendingIntent
import com.bralavan.screenreader.core.Core

internal class HistoryAction(val id: Long, val intent: PendingIntent): (Int) -> Unit {
    override fun invoke(act: Int) {
            if (act != 0) {
                try {
                    intent.send();
                    return;
                } catch (_: Throwable) {}
            }
            Core.call(14, id);
        }
}
