/*
 * Stores the gesture_burst_legacy flag, then asks any running reader service to apply its gesture
 * burst setting.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedGestureBurst : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("gesture_burst_legacy", p); ReaderService.instance?.applyGestureBurst() }
}
