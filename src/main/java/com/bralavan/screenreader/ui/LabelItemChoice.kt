package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONObject

// Result of the label item menu: choice 0 opens an input prefilled with the
// current label (handled by LabelInputHandler), any other choice removes the
// item by index and saves the labels.
internal class LabelItemChoice(
        private val more: More,
        private val it: JSONObject,
        private val index: Int,
) : (Int) -> Unit {
    override fun invoke(w: Int) {
        // The array is loaded before branching so that both edit and delete work on the same list.
        val arr = more.labelsJson()
        if (w == 0) more.ui.input(
            more.s(R.string.lb_dialog),
            it.optString("label"),
        ) { t -> LabelInputHandler(arr, index, more)(t) } else {
            // Any choice other than 0 removes the item, and the removal uses its index in the
            // freshly loaded list.
            arr.remove(index)
            Core.call(10, data = JSONObject().put("labels", arr).toString())
            more.activity.toast(more.s(R.string.lb_removed))
            more.activity.show()
        }
    }
}
