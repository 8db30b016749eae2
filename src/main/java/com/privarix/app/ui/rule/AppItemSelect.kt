/*
 * Click handler for one app entry. It stores the package name in param, puts the visible name in
 * label, and closes the menu.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.util.InstalledApp

internal class AppItemSelect(
    private val app: InstalledApp,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val appExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // param holds the package name rather than the label, so two apps with the same label
        // still give distinct values.
        param.value = app.packageName
        label.value = app.label
        appExpanded.value = false
    }
}
