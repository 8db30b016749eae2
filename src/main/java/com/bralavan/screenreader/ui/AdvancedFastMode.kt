/*
 * Stores the fast-mode toggle as "1" or "0", then, if the reader service is running, resyncs its
 * mic, progress and sound pacing.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.service.Sounds

object AdvancedFastMode : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) {
        Core.set("fast_mode", if (p) "1" else "0")
        ReaderService.instance?.apply {
            mic?.sync()
            applyProgress()
            Sounds.voPace = Sounds.voPacing()
        }
    }
}
