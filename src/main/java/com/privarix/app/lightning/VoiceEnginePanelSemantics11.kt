package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that leaves the receiver unchanged.
 */
private object VoiceEnginePanelSemantics11 : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
  // Clears semantics without setting any new ones.
  override fun invoke(receiver: SemanticsPropertyReceiver) {
  }
}
