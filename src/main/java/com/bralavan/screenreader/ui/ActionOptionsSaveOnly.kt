/*
 * Saves the group's action array with no toast, then reopens the action options for the same
 * index.
 */
package com.bralavan.screenreader.ui

import org.json.JSONArray

class ActionOptionsSaveOnly(private val activity: MainActivity, private val group: String, private val array: JSONArray, private val index: Int) : () -> Unit {
    override operator fun invoke() { perform() }
    private fun perform() {
        activity.save(group, array)
        activity.actionOptions(group, index)
    }
}
