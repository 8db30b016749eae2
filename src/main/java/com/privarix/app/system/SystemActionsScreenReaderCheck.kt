/*
 * Verifies that an accessibility edit took effect by reading the enabled services setting. Null
 * means it was unreadable or could not be parsed.
 */
package com.privarix.app.system

import android.content.Context

internal class SystemActionsScreenReaderCheck(
    private val context: Context,
    private val comp: String,
    private val edit: A11yServiceList.Edit,
) {
    suspend fun run(): Boolean? {
        val cur = SystemActions.readSetting(context, "secure", "enabled_accessibility_services")
            ?: return null
        val items = A11yServiceList.parse(cur) ?: return null
        // The edit must be an Edit.Ok. The result is true when comp's presence equals
        // enabledAfter.
        return A11yServiceList.contains(items, comp) == (edit as A11yServiceList.Edit.Ok).enabledAfter
    }
}
