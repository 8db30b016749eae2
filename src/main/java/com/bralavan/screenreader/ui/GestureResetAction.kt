/*
 * Core resets the gesture before the activity is notified through changed(), and the confirming
 * toast names the gesture by its display label.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

/** Reset this gesture, mark the change, and confirm. */
internal class GestureResetAction(
    private val gesture: String,
    private val activity: MainActivity,
) : Function0<Unit> {

    override fun invoke() {
        Core.resetGesture(gesture)
        activity.changed()
        activity.toast(activity.formatString(R.string.gx_reset_done,
            activity.gestureLabel(gesture)))
    }
}
