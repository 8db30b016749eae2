/*
 * Fills the app picker's dropdown with an optional "any" item followed by one item per installed
 * app. Each item pairs a text composable with a click handler object. All handlers share the
 * onPick callback and the expanded holder, so choosing any item reports a package and label pair
 * and closes the menu. The caller supplies the app list, the "any" text and whether that item
 * appears at all.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privarix.app.util.InstalledApp

internal class AppPickerFieldMenu(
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
                val onClick = remember(onPick) { AppPickerFieldAnyClick(onPick, expanded) }
                DropdownMenuItem(text = { AppPickerFieldAnyText(anyText).invoke() }, onClick = onClick as () -> Unit)
            }
            // Every app in the list gets a menu item, so any of them can be picked from this menu.
            for (app in apps) {
                // app is part of the key, so if the list changes order, each position gets a
                // handler for the app now shown there instead of reusing one that would report the
                // app previously at that position.
                val onClick = remember(onPick, app) { AppPickerFieldItemClick(onPick, app, expanded) }
                DropdownMenuItem(text = { AppPickerFieldItemText(app).invoke() }, onClick = onClick as () -> Unit)
            }
        }
    }
