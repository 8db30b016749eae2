/*
 * Handler object for the picker's "any" menu item; it shares the expanded holder with the menu and
 * the other handlers, so writing false here closes that same dropdown.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AppPickerFieldAnyClick(
                    private val onPick: Function2<String, String, Unit>,
                    private val expanded: MutableState<Boolean>,
                ) : Lambda<Unit>(0), Function0<Unit> {
        /**
         * Passing two empty strings stands for "any app"; the menu closes after the pick.
         */
        override fun invoke() {
            onPick("", "")
            expanded.value = false
        }
    }
