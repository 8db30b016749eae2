/*
 * Callback that stops the focus preview shared with the pack dialog's rows.
 */
package com.bralavan.screenreader.ui

internal class PackDialogStop(
    private val pv: FocusPreview<Int>,
) : () -> Unit {

    override fun invoke() {
        pv.stop()
    }
}
