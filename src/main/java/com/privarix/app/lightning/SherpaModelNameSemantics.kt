/*
 * Semantics lambda for the Sherpa model name; invoking it changes nothing on the receiver.
 */
package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object SherpaModelNameSemantics : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
  // Sets no semantics properties.
  override fun invoke(receiver: SemanticsPropertyReceiver) {
  }
}
