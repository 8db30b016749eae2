/*
 * Callback that stops playback through the shared optPreview.
 */
package com.bralavan.screenreader.ui

internal class SoundDialogStop(
    private val optPreview: FocusPreview<Int>
) : () -> Unit {
    override fun invoke() {
        optPreview.stop()
    }
}
