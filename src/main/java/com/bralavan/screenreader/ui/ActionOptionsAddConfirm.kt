/*
 * No-argument callback that saves the group's action array, toasts that a constraint was added,
 * and then reopens options for the same action index.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONArray

class ActionOptionsAddConfirm(private val activity: MainActivity, private val group: String, private val array: JSONArray, private val index: Int) : () -> Unit {
    override operator fun invoke() { perform() }
    private fun perform() {
        activity.save(group, array)
        activity.toast(activity.formatString(R.string.gx_constraint_added))
        activity.actionOptions(group, index)
    }
}
