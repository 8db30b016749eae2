/*
 * Composable row text bound to one InstalledApp; PickConditionAppMenu creates a new instance
 * inside each row's text lambda.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.InstalledApp

internal class PickConditionAppItemText(
    private val app: InstalledApp,
) : @Composable () -> Unit {
    /**
     * Each row shows only the app's label, with all other text parameters left at their defaults.
     */
    @Composable
    override fun invoke() {
        Text(app.label)
    }
}
