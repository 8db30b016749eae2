/*
 * Reacts to a tap on a history row by reading that row's id from the JSON array. If the service
 * holds a saved intent for that id, it offers a read/open menu whose answer goes to HistoryAction.
 * Otherwise it hands the id straight to Core.
 */
package com.bralavan.screenreader.service

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONArray

internal class HistoryItemClick(private val array: JSONArray, private val service: ReaderService, private val items: List<String>) : (Int) -> Unit {
    override fun invoke(pick: Int) {
        // pick indexes both array and items, so both must list rows in the same order; a row
        // without an id gives 0 here.
        val id = array.getJSONObject(pick).optLong("id");
        val pending = service.intents[id]
        if (pending == null) {
            // no saved intent: skip the menu
            Core.call(14, id);
            return
        }
        Overlay.list(
            service, items[pick], listOf(
                service.getString(R.string.nt_read),
                service.getString(R.string.nt_open)
            ),
            HistoryAction(id, pending)
        );
    }
}
