/*
 * Returns the preview delay: FocusPreview's default only when no service runs and the activity
 * reports speech talking, otherwise 0.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.ReaderService

class PreviewDelay(
    private val activity: MainActivity,
) : () -> Long {

    override fun invoke(): Long {
        return if (ReaderService.instance == null && activity.speechTalking()) FocusPreview.DEFAULT_DELAY_MS else 0L
    }
}
