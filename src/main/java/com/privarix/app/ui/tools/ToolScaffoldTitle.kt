/*
 * Shows the given title through BarTitle; Content keeps no state and only forwards the string.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.Composable
import com.privarix.app.ui.common.BarTitle

/** Scaffold title (composition-safe). */
internal class ToolScaffoldTitle(private val title: String) {
    @Composable
    fun Content() {
        BarTitle(title)
    }
}
