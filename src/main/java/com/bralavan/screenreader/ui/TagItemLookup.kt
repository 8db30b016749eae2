package com.bralavan.screenreader.ui

import android.widget.TextView

/** Resolves a row view's tag to an [AudioItem] by position, or null. */
internal class TagItemLookup(
    private val view: TextView,
    private val items: ArrayList<AudioItem>,
) : Function0<AudioItem?> {
    /**
     * A non-Int tag or an out-of-range position returns null instead of throwing.
     */
    override fun invoke(): AudioItem? = (view.tag as? Int)?.let { items.getOrNull(it) }
}
