/*
 * Reads rule JSON from the Uri and parses it into pending without applying it; a success speaks
 * nothing, and only failures are spoken.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.SpokenMessage

suspend fun importExportImporterJob(
  app: PrivaRixApp,
  uri: Uri,
  ctx: Context,
  pending: MutableState<RuleJson.Result?>,
  message: SpokenMessage,
) {
  try {
    val json = RuleIO.readFrom(app, uri)
            // pending is set only when both the read and the parse succeed, so a failed import
            // leaves its earlier value in place.
            pending.value = RuleIO.parse(json)
        } catch (e: Exception) {
            message.say(ctx.getString(R.string.import_failed, e.message ?: ""))
        }
}
