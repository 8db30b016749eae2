/*
 * Sends the item's "id" to Core.call with code 14. org.json's optLong gives 0 when the id is
 * missing.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import org.json.JSONObject

internal class NotifHistoryAction(
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        Core.call(14, item.optLong("id"))
    }
}
