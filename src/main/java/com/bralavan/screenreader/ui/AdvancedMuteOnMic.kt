/*
 * Stores the mute_on_mic flag, then resyncs the running service's mic when service and mic exist.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedMuteOnMic : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("mute_on_mic", p); ReaderService.instance?.mic?.sync() }
}
