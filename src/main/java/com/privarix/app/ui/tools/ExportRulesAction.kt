/*
 * Passes null to setExportIds, where the single-rule export passes one id, then launches the
 * exporter with the file name fmd-rules.json.
 */
package com.privarix.app.ui.tools

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ExportRulesAction(
    private val exporter: ActivityResultLauncher<String>,
    private val exportIds: MutableState<List<Long>?>,
) : () -> Unit {
    override fun invoke() {
        setExportIds(exportIds, null)
        exporter.launch("fmd-rules.json")
    }
}
