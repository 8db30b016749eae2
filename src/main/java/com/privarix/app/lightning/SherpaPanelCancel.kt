/*
 * Cancel check for Sherpa downloads that answers from the shared cancel state through
 * sherpaCancelled.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

internal class SherpaPanelCancel(private val cancelDelegate: MutableState<Boolean>) :
  Function0<Boolean> {
  override fun invoke(): Boolean = sherpaCancelled(cancelDelegate)
}
