/*
 * Opens the system app-details settings screen for this app when invoked, building a "package" URI
 * from the context's own package name.
 */
package com.privarix.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class AppSettingsIntentAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
        )
    }
}
