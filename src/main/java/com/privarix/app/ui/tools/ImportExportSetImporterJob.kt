/*
 * Restores settings from a backup at the Uri and speaks the done message, which carries the first
 * value returned by importJson.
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
import com.privarix.app.util.SettingsBackup

suspend fun importExportSetImporterJob(
  app: PrivaRixApp,
  u: Uri,
  ctx: Context,
  message: SpokenMessage,
  pending: MutableState<RuleJson.Result?>,
) {
  try {
    val text = RuleIO.readFrom(app, u)
    val out = SettingsBackup.importJson(app, text)
    val full = ctx.getString(R.string.settings_import_done, out.first)
    // The settings message is spoken before the rules are parsed, so a parse failure is still
    // followed by an import_failed message.
    message.say(full)
    val rulesText = out.second
    // A null second value means the backup carried no rules, and in that case pending keeps its
    // earlier value.
    if (rulesText != null) pending.value = RuleIO.parse(rulesText)
  } catch (e: Exception) {
    message.say(ctx.getString(R.string.import_failed, e.message ?: ""))
  }
}
