package com.privarix.app.lightning

import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that only forwards its receiver to liveRegion = LiveRegionMode.Polite.
 */
internal object VoicePanelLiveRegion : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.liveRegion = LiveRegionMode.Polite
  }
}
