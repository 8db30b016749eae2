package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import org.json.JSONArray
import org.json.JSONObject

// Stores the entered text, trimmed, as the label of item [index] and saves
// the labels. Blank input is ignored.
internal class LabelInputHandler(
        private val arr: JSONArray,
        private val index: Int,
        private val more: More,
) : (String) -> Unit {
    override fun invoke(t: String) {
        // Whitespace-only input leaves the label unchanged and does not refresh the screen.
        if (t.isNotBlank()) {
            arr.getJSONObject(index).put("label", t.trim())
            // Call 10 saves the whole labels object, so the full array is sent each time.
            Core.call(10, data = JSONObject().put("labels", arr).toString())
            more.activity.show()
        }
    }
}
