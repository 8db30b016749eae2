/*
 * Calls Core once per name from activity.names(), then calls changed() and show() a single time
 * after the loop rather than per gesture.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

/** Reset every listed gesture, re-render, and confirm. */
internal class ResetAllGesturesAction(
    private val activity: MainActivity,
) : Function0<Unit> {

    override fun invoke() {
        activity.names().forEach { Core.resetGesture(it) }
        activity.changed(); activity.show()
        activity.toast(activity.formatString(R.string.nav_reset_all_done))
    }
}
