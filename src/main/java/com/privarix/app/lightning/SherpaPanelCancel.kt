package com.privarix.app.lightning

import N.b0_2

/**
 * Cancel check polled by the download job; true asks it to stop.
 */
internal class SherpaPanelCancel(private val cancelDelegate: b0_2<Boolean>) :
  Function0<Boolean> {
  override fun invoke(): Boolean = sherpaCancelled(cancelDelegate)
}
