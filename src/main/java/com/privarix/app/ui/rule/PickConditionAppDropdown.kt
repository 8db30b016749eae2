/*
 * Shows a read-only text field with the chosen app's label, or the pick_app prompt when nothing is
 * chosen, anchored to an exposed dropdown menu that lists the given apps. The selection and the
 * open flag live in the two MutableState holders the caller passes in. The trailing icon, the
 * dismiss handler and the menu content all read or write those holders, so the caller owns this
 * state and sees every change.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField

import androidx.compose.runtime.MutableState

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.privarix.app.R
import com.privarix.app.util.InstalledApp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PickConditionAppDropdown(
    apps: List<InstalledApp>,
    selectedApp: MutableState<InstalledApp?>,
    appExpanded: MutableState<Boolean>,
    scope: ExposedDropdownMenuBoxScope,
    ) {
    val app = pickConditionSelectedApp(selectedApp)
    val label = app?.label ?: stringResource(R.string.pick_app)
    OutlinedTextField(
        value = label,
        onValueChange = PickConditionAppFieldNoOp,
        modifier = with(scope) { Modifier.menuAnchor().fillMaxWidth() },
        readOnly = true,
        trailingIcon = { PickConditionAppTrailingIcon(appExpanded).invoke() },
    )
    val expanded = pickConditionAppExpanded(appExpanded)
    // remember keeps the same dismiss handler across recompositions instead of building a new one
    // each time.
    val dismiss = remember { PickConditionAppDismiss(appExpanded) }
    scope.ExposedDropdownMenu(expanded = expanded, onDismissRequest = dismiss, content = { PickConditionAppMenu(apps, selectedApp, appExpanded).invoke(this) })
}
