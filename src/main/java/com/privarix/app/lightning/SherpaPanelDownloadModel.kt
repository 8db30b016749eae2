/*
 * Adapts LtSherpa.downloadModel to the same progress-and-cancel function shape, with the Context
 * and chosen catalog model bound in advance.
 */
package com.privarix.app.lightning

import android.content.Context

internal class SherpaPanelDownloadModel(
    private val ctx: Context,
    private val model: LtSherpaCatalog.Model,
) : Function2<(Long, Long) -> Unit, () -> Boolean, Unit> {
  override fun invoke(p: (Long, Long) -> Unit, c: () -> Boolean) {
    LtSherpa.downloadModel(ctx, model, p, c)
  }
}
