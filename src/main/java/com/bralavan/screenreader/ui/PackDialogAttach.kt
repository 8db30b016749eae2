/*
 * Row binder for the sound-pack dialog. It attaches each row to the shared preview and passes the
 * row's index supplier twice: once as is, and once wrapped as a pack preview value.
 */
package com.bralavan.screenreader.ui

import android.view.View

internal class PackDialogAttach(
    private val pv: FocusPreview<Int>,
) : (View, () -> Int?) -> Unit {

    override fun invoke(row: View, item: () -> Int?) {
        pv.attach(row, PackPreviewValue(item), item)
    }
}
