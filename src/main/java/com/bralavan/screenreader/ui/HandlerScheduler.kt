/*
 * Adapts an Android Handler, on the main looper by default, to FocusPreview.Scheduler: schedule
 * posts a delayed runnable, and cancel removes its pending posts.
 */
package com.bralavan.screenreader.ui

import android.os.Handler
import android.os.Looper

class HandlerScheduler(
    private val h: Handler = Handler(Looper.getMainLooper()),
) : FocusPreview.Scheduler {
    override fun schedule(runnable: Runnable, delayMillis: Long) {
        h.postDelayed(runnable, delayMillis)
    }

    override fun cancel(runnable: Runnable) {
        h.removeCallbacks(runnable)
    }
}
