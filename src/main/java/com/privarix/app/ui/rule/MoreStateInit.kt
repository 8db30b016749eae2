/*
 * Factory that returns a new MutableState holding false on each call, so every caller gets its own
 * independent flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class MoreStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
