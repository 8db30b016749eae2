package com.privarix.app.lightning

import z0.v_2

/**
 * Semantics block that leaves the receiver unchanged.
 */
private object SlowSwitchSettings2 : Function1<v_2, kotlin.Unit> {
  // Clears semantics without setting any new ones.
  override fun invoke(receiver: v_2) {
  }
}
