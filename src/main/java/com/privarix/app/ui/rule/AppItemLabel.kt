/*
 * Renders an app menu entry's text as the app's label only; the package name is not shown.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.InstalledApp

internal class AppItemLabel(
    private val app: InstalledApp,
) {
    @Composable
    operator fun invoke() {
        Text(text = app.label)
    }
}
