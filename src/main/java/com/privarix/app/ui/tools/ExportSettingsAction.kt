/*
 * Launches the exporter, giving it the fixed name fmd-settings.json as input.
 */
package com.privarix.app.ui.tools

import androidx.activity.result.ActivityResultLauncher

internal class ExportSettingsAction(
    private val exporter: ActivityResultLauncher<String>,
) : () -> Unit {
    override fun invoke() {
        exporter.launch("fmd-settings.json")
    }
}
