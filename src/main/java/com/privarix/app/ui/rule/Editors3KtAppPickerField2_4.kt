package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privarix.app.util.InstalledApp

internal class Editors3KtAppPickerField2_4(
                    private val allowAny: Boolean,
                    private val onPick: Function2<String, String, Unit>,
                    private val apps: List<InstalledApp>,
                    private val anyText: String,
                    private val expanded: MutableState<Boolean>,
                ) : @Composable (ColumnScope) -> Unit {
        @Composable
        override fun invoke(it: ColumnScope) {
            // The "any" item comes before the app items and is left out when allowAny is false.
            if (allowAny) {
                // Builds the click handler again only when onPick changes or nothing is remembered
                // yet, so recomposition reuses one handler.
                val onClick = remember(onPick) { Editors3KtAppPickerField2_4_2_1(onPick, expanded) }
                DropdownMenuItem(text = { Editors3KtAppPickerField2_4_1(anyText).invoke() }, onClick = onClick as () -> Unit)
            }
            // Every app in the list gets a menu item, so any of them can be picked from this menu.
            for (app in apps) {
                val onClick = remember(onPick, app) { Editors3KtAppPickerField2_4_3_2_1(onPick, app, expanded) }
                DropdownMenuItem(text = { Editors3KtAppPickerField2_4_3_1(app).invoke() }, onClick = onClick as () -> Unit)
            }
        }
    }
