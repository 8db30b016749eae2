/*
 * Dismiss handler for the app picker's dropdown; it writes only to the shared expanded flag, which
 * the menu's click handlers also clear.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AppPickerFieldDismiss(
                    private val expanded: MutableState<Boolean>,
                ) : Lambda<Unit>(0), Function0<Unit> {
        /**
         * Closes the menu without picking anything, so the current selection stays as it was.
         */
        override fun invoke() {
            expanded.value = false
        }
    }
