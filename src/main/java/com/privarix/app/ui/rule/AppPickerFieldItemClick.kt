/*
 * Click handler that AppPickerFieldMenu builds for each listed app; it reports that app through
 * the same two-string onPick callback the "any" item uses, then clears the shared expanded flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.util.InstalledApp
import kotlin.jvm.internal.Lambda

internal class AppPickerFieldItemClick(
                    private val onPick: Function2<String, String, Unit>,
                    private val app: InstalledApp,
                    private val expanded: MutableState<Boolean>,
                ) : Lambda<Unit>(0), Function0<Unit> {
        /**
         * Passes the package name first and then the label, and closes the menu after the pick.
         */
        override fun invoke() {
            onPick(app.packageName, app.label)
            expanded.value = false
        }
    }
