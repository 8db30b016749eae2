/*
 * Opens the system details settings screen for this app, identified through a package URI built
 * from the context's package name.
 */
package com.privarix.app.ui.rule

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

private class OpenAppSettings(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            )
        )
    }
}
