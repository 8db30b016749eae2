/*
 * Sends announcement text to the UI thread, where it is toasted and then spoken, preferring the
 * running reader service's speech over the core speaker.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class AdvancedAnnounce(private val activity: MainActivity) : (String) -> Unit {
    override operator fun invoke(p1: String) {
        activity.runOnUiThread(MainActionTask(activity, p1, 0))
    }
    companion object {
        fun announce(activity: MainActivity, text: String) {
            // The toast is shown whichever speaker ends up used.
            activity.toast(text)
            val svc = ReaderService.instance
            // Without a running service speech, fall back to the core speaker
            svc?.speech?.speak(text, true, 0, -1, 0)
                ?: Core.speak(text, false, false)
        }
    }
}
