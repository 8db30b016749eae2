package com.privarix.app.ui.tools

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Rule

/**
 * Exports one rule by recording its id before the file picker opens.
 */
internal class ExportRuleAction(
    private val rule: Rule,
    private val exporter: ActivityResultLauncher<String>,
    private val exportIds: MutableState<List<Long>?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launch so the result handler sees this rule's id.
        setExportIds(exportIds, listOf(rule.id))
        // Имя файла: первые 30 символов имени правила, прочие символы кроме букв, цифр, '_' и '-' заменены на '_'
        exporter.launch("fmd-${rule.name.take(30).replace(Regex("[^\\p{L}\\p{N}_-]"), "_")}.json")
    }
}
