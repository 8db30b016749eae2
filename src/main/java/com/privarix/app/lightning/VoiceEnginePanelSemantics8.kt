package com.privarix.app.lightning

import z0.v_2

/**
 * Semantics block that leaves the receiver unchanged.
 */
private object VoiceEnginePanelSemantics8 : Function1<v_2, kotlin.Unit> {
  // Sets no semantics properties.
  override fun invoke(receiver: v_2) {
  }
}
