/*
 * Callback for choosing an action type. It builds a JSON object holding the chosen type's name
 * under "type". The activity's ask then gets that type, the same object, and a callback that
 * passes the object on to done.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

class PickActionType(
    private val types: List<Catalog.Type>,
    private val activity: MainActivity,
    private val done: (JSONObject) -> Unit,
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        val t = types[i]
        val o = JSONObject().put("type", t.name)

        activity.ask(
            t, o, PickActionDone(
                done,
                o,
            )
        )
    }
}
