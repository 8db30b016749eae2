package com.privarix.app.lightning

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that only forwards its receiver to heading().
 */
internal object VoiceNoticeHeading : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.heading()
  }
}
