package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.MixMode

/** The home toggle's tap action: when the service is on, toggle mix mode and
 * recreate the activity shortly after; otherwise open the accessibility settings. */
internal class HomeToggleAction(
    private val activity: MainActivity,
) : Function0<Unit> {

    override fun invoke() {
        // With the service off, the tap opens accessibility settings instead of toggling.
        if (activity.serviceOn()) {
            MixMode.toggle(activity)
            // Recreate runs 400 ms later, not inside the toggle call.
            activity.main.postDelayed({ activity.recreate() }, 400)
        } else {
            activity.openA11y()
        }
    }
}
