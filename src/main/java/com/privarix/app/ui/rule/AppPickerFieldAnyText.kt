/*
 * Holds the already resolved "any" label, so the menu item draws it without looking up a resource
 * itself.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AppPickerFieldAnyText(private val anyText: String) : @Composable () -> Unit {
        /**
         * Draws the "any" text as the label of its menu item.
         */
        @Composable
        override fun invoke() {
            Text(anyText)
        }
    }
