/*
 * Wraps an IconButton that shows ToolsScreensComposables.backIcon() and calls the stored onBack
 * lambda on tap.
 */
package com.privarix.app.ui.tools

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back control for ToolScaffold. */
internal class ToolScaffoldBackButton(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) { ToolsScreensComposables.backIcon() }
    }
}
