/*
 * Hooks one dialog row into focus preview by wrapping the row's item supplier in
 * SoundDialogItemCode, so optPreview receives a code function instead of a raw index.
 */
package com.bralavan.screenreader.ui

internal class SoundDialogAttach(
    private val optPreview: FocusPreview<Int>,
    private val code: (Int) -> Int
) : (android.view.View, () -> Int?) -> Unit {
    override fun invoke(view: android.view.View, item: () -> Int?) {
        optPreview.attach(view, SoundDialogItemCode(code, item), item)
    }
}
