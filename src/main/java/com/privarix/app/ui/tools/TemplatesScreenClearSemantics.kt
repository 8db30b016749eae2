package com.privarix.app.ui.tools

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Sets no properties, so the cleared node stays without semantics
object TemplatesScreenClearSemantics : (SemanticsPropertyReceiver) -> Unit {
  /**
   * Adds no semantics properties, so the node it is applied to stays without any.
   */
  override fun invoke(recv: SemanticsPropertyReceiver) {}
}
