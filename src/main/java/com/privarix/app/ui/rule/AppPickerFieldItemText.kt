/*
 * Menu item text for one installed app, created by AppPickerFieldMenu for each list entry; it
 * holds the whole app but draws one field.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.InstalledApp

internal class AppPickerFieldItemText(private val app: InstalledApp) : @Composable () -> Unit {
        /**
         * Draws the app's label as its menu item; the package name is never shown.
         */
        @Composable
        override fun invoke() {
            Text(app.label)
        }
    }
