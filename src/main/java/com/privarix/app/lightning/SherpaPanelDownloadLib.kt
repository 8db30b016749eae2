/*
 * Adapts LtSherpa.downloadLib to a two-argument function by binding the Context, so callers pass
 * only progress and cancel callbacks.
 */
package com.privarix.app.lightning

import android.content.Context

internal class SherpaPanelDownloadLib(private val ctx: Context) :
  Function2<(Long, Long) -> Unit, () -> Boolean, Unit> {
  override fun invoke(p: (Long, Long) -> Unit, c: () -> Boolean) {
    LtSherpa.downloadLib(ctx, p, c)
  }
}
