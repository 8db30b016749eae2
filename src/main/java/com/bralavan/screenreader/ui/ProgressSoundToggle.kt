/*
 * Toggle callback that writes the "progress_sound" flag, then calls applyProgress on the running
 * ReaderService, which the ?. call skips when no instance exists.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

private class ProgressSoundToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("progress_sound", b)
        ReaderService.instance?.applyProgress()
    }
}
