package com.privarix.app.ui.tools

import androidx.activity.result.ActivityResultLauncher

internal class ImportRulesAction(
    private val importer: ActivityResultLauncher<Array<String>>,
) : () -> Unit {
    /**
     * Same filters as settings import, so any file can still be chosen.
     */
    override fun invoke() {
        importer.launch(arrayOf("application/json", "text/plain", "*/*"))
    }
}
