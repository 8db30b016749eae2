package com.privarix.app.ui.tools

import androidx.activity.result.ActivityResultLauncher

/**
 * Opens the document picker to choose a settings file to import.
 */
internal class ImportSettingsAction(
    private val importer: ActivityResultLauncher<Array<String>>,
) : () -> Unit {
    override fun invoke() {
        importer.launch(arrayOf("application/json", "text/plain", "*/*"))
    }
}
