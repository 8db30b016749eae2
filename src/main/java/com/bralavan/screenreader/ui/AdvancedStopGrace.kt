/*
 * Stores the stop_grace_16 flag, then has the running service's speech reapply its stop-grace
 * setting.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedStopGrace : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("stop_grace_16", p); ReaderService.instance?.speech?.applyStopGrace() }
}
