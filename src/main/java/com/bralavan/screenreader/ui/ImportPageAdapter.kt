/*
 * Supplies a list view with one text row per audio item, each showing the item's label. A new
 * TextView is styled and hooked into the activity's preview only when no recycled row is passed
 * in. Each bind after that updates only the row's position tag and its text.
 */
package com.bralavan.screenreader.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ImportPageAdapter(
    private val items: ArrayList<AudioItem>,
    private val activity: MainActivity,
) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): AudioItem {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        // The row id is simply its position, so ids are not stable if the list changes.
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        // A recycled row is reused as is; only a fresh row gets the size, padding and preview hook
        // below.
        val tv = view as? TextView ?: TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            minHeight = activity.ui.dp(56)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.ui.dp(16), activity.ui.dp(8), activity.ui.dp(16), activity.ui.dp(8))
            activity.preview.attach(this, item = TagItemLookup(this, items))
        }
        // The tag is reset on every bind because a recycled row moves to a new position, while its
        // preview hook stays from when it was created.
        tv.tag = i
        tv.text = items[i].label
        return tv
    }
}
