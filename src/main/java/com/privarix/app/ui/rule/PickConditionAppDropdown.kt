package com.privarix.app.ui.rule

import K.E0_2
import K.g2_2

import N.MutableState

import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.privarix.app.R
import com.privarix.app.util.InstalledApp

/**
 * Shows a read-only field whose label is the chosen app or a prompt, with a menu of installed apps
 * under it.
 */
@Composable
internal fun PickConditionAppDropdown(
    apps: List<InstalledApp>,
    selectedApp: MutableState<InstalledApp?>,
    appExpanded: MutableState<Boolean>,
    scope: E0_2,
    ) {
    val app = pickConditionSelectedApp(selectedApp)
    // Falls back to the prompt text when no app is selected yet.
    val label = app?.label ?: stringResource(R.string.pick_app)
    g2_2.a(
        value = label,
        onValueChange = PickConditionAppDropdownValueChange,
        modifier = scope.b().j(c_2.a),
        readOnly = true,
        trailingIcon = PickConditionAppDropdownTrailingIcon(appExpanded),
    )
    val expanded = pickConditionAppExpanded(appExpanded)
    // Remembered so the same dismiss callback is kept across recompositions.
    val dismiss = remember { PickConditionAppDropdownToggle(appExpanded) }
    scope.a(expanded = expanded, onDismissRequest = dismiss, content = PickConditionAppDropdownMenuContent(apps, selectedApp, appExpanded))
}
