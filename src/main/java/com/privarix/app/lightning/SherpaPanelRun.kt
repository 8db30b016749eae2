/*
 * Runs one Sherpa download job and returns a user-facing result string. The job gets a progress
 * callback and a cancel check built from shared state, and any Exception becomes a message instead
 * of propagating.
 */
package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun runSherpaDownload(
    job: ((Long, Long) -> Unit, () -> Boolean) -> Unit,
    ctx: Context,
    name: String,
    lastPct: Ref.IntRef,
    progressDelegate: MutableState<String>,
    cancelDelegate: MutableState<Boolean>,
): String = try {
  job(SherpaPanelProgress(lastPct, ctx, name, progressDelegate),
          SherpaPanelCancel(cancelDelegate))
  ctx.getString(R.string.lt_sh_done, name)
} catch (hash: LtSherpa.BadHash) {
  // BadHash is matched before the general Exception clause, so a hash mismatch gets its own
  // message.
  ctx.getString(R.string.lt_sh_bad_hash, name)
} catch (e: Exception) {
  // With no exception message, the exception's simple class name is shown instead.
  ctx.getString(R.string.lt_sh_failed, name, e.message ?: e.javaClass.simpleName)
}
