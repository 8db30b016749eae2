/*
 * Exports rules to the chosen Uri through RuleIO.writeTo, passing the selected ids exactly as
 * held, including null, and then speaks one outcome message.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.ui.rule.SpokenMessage

suspend fun importExportExporterJob(
  ctx: Context,
  app: PrivaRixApp,
  u: Uri,
  ids: MutableState<List<Long>?>,
  message: SpokenMessage,
) {
  var displayMessage = try {
    // The count returned by writeTo fills the export_done text.
    val n = RuleIO.writeTo(app, u, ids.value)
            ctx.getString(R.string.export_done, n)
        } catch (e: Exception) {
            // Any exception becomes the export_failed text, with a null exception message shown as
            // empty.
            ctx.getString(R.string.export_failed, e.message ?: "")
        }
        message.say(displayMessage)
}
