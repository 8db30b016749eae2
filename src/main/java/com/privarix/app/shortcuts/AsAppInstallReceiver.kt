/*
 * Listens for the install and uninstall status broadcasts sent through AsAppInstaller's
 * PendingIntent. It hands the status, rule id, operation, message and any confirmation intent to
 * AsApps.onInstallResult, together with the application context.
 */
package com.privarix.app.shortcuts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.privarix.app.lightning.live.CompatUtils

/** Receives PackageInstaller results for As-App install/uninstall sessions and forwards them to [AsApps]. */
class AsAppInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != AsAppInstaller.RESULT_ACTION) return
        // A missing status counts as STATUS_FAILURE; a missing rule id becomes 0 and a missing op
        // becomes an empty string.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        AsApps.onInstallResult(
            context = context.applicationContext,
            ruleId = intent.getLongExtra(AsAppInstaller.EXTRA_RULE, 0L),
            op = intent.getStringExtra(AsAppInstaller.EXTRA_OP).orEmpty(),
            status = status,
            message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            confirmIntent = if (Build.VERSION.SDK_INT >= 33) CompatUtils.getIntentExtra(intent) as Intent?
            else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        )
    }
}
