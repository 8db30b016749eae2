package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R

/** The gesture-group view's data source: a label and summary per gesture. */
internal class GroupItemsSupplier(
    private val names: List<String>,
    private val activity: MainActivity,
) : Function0<List<Pair<String, String>>> {

    /**
     * This builds a fresh list on each call. Fixed gestures show the fixed label in place of their
     * summary.
     */
    override fun invoke(): List<Pair<String, String>> = names.mapTo(mutableListOf()) { id ->
        Pair(
            activity.gestureLabel(id),
            if (activity.isFixed(id)) activity.formatString(R.string.fs_fixed)
            else activity.summary(id),
        )
    }
}
