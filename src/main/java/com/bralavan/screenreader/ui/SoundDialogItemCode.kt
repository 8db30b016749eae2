/*
 * Supplies the preview code for the current row, using code(-1) when the item supplier returns
 * null.
 */
package com.bralavan.screenreader.ui

internal class SoundDialogItemCode(
    private val code: (Int) -> Int,
    private val item: () -> Int?
) : () -> Int {
    override fun invoke() = code(item() ?: -1)
}
