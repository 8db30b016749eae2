/*
 * Progress callback for Sherpa downloads that turns byte counts into a percentage and writes a
 * localized progress line into shared state. The caller owns the lastPct holder, so its value
 * carries over between calls.
 */
package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class SherpaPanelProgress(
    private val lastPct: Ref.IntRef,
    private val ctx: Context,
    private val name: String,
    private val progressDelegate: MutableState<String>,
) : Function2<Long, Long, Unit> {
  override fun invoke(done: Long, total: Long) {
    // A zero or negative total reports 0 instead of dividing by zero.
    val pct = if (total > 0) (done * 100 / total).toInt() else 0
    // Refresh the progress text only when the percentage enters a new 10% step.
    if (pct / 10 != lastPct.element / 10) {
      // The exact percent is stored, but only its tens digit is compared: with 25 stored, 29 stays
      // quiet and 31 updates.
      lastPct.element = pct
      setSherpaProgress(progressDelegate, ctx.getString(R.string.lt_sh_progress,
              name, pct))
    }
  }
}
