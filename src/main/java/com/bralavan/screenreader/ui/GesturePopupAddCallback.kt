package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

/** A gesture-addition menu pick: append the action, persist, confirm, and reopen
 * the gesture popup. */
internal class GesturePopupAddCallback(
    private val activity: MainActivity,
    private val gesture: String,
) : Function1<JSONObject, Unit> {

    override fun invoke(nw: JSONObject) {
        // The new action is appended after the existing ones.
        val arr = activity.actions(gesture)
        arr.put(nw)
        // Saving the whole array persists the appended action together with the earlier ones.
        activity.save(gesture, arr)
        activity.toast(activity.formatString(R.string.gx_added, activity.actionLabel(nw)))
        // The popup is reopened so more actions can be added.
        activity.gesturePopup(gesture) // reopen so more actions can be added
    }
}
