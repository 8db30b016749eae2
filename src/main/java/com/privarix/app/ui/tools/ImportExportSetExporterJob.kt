/*
 * Writes a settings backup to the Uri and then speaks either the done text or the failure text.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.net.Uri
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.ui.rule.SpokenMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importExportSetExporterJob(
  ctx: Context,
  app: PrivaRixApp,
  u: Uri,
  message: SpokenMessage,
) {
  var displayMessage = try {
    // The write runs on the IO dispatcher, and its exceptions come back out of withContext to
    // reach the catch below.
    withContext(Dispatchers.IO) { importExportSetExporterWriteJob(app, u) }
    ctx.getString(R.string.settings_export_done)
  } catch (e: Exception) {
    ctx.getString(R.string.export_failed, e.message ?: "")
  }
  message.say(displayMessage)
}
