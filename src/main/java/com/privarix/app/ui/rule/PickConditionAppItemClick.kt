/*
 * Click handler for one app row. It stores its InstalledApp through setPickConditionSelectedApp,
 * then closes the list through setPickConditionAppExpanded; both states are owned by the caller.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.util.InstalledApp

internal class PickConditionAppItemClick(
    private val app: InstalledApp,
    private val selectedAppDelegate: MutableState<InstalledApp?>,
    private val appExpandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The app is stored before the list collapses, so a confirm after this sees the new selection.
     */
    override fun invoke() {
        setPickConditionSelectedApp(selectedAppDelegate, app)
        setPickConditionAppExpanded(appExpandedDelegate, false)
    }
}
