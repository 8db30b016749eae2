/*
 * When invoked, passes "import_export" to the supplied navigation callback.
 */
package com.privarix.app.ui.home

internal class ImportExportAction(
    private val go: (String) -> Unit
) : () -> Unit {
    override fun invoke() = go("import_export")
}
