/*
 * Deferred callback that hands the prepared JSON action object to the done handler when it is
 * invoked.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

class PickActionDone(
    private val done: (JSONObject) -> Unit,
    private val o: JSONObject,
) : () -> Unit {

    override fun invoke() {
        done(o)
    }
}
