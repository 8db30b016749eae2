package com.bralavan.screenreader.ui

import android.widget.BaseAdapter

/** Notify the group-gestures adapter that its data changed. */
internal class RefreshGroupAdapterAction(
    private val ad: BaseAdapter,
) : Function0<Unit> {
    /**
     * The adapter re-reads its source, so call this after the data has changed.
     */
    override fun invoke() = ad.notifyDataSetChanged()
}
