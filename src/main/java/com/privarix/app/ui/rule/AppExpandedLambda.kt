/*
 * Callable that writes the given expanded flag into the shared app-expanded state through
 * setAppExpanded.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class AppExpandedLambda(
    private val appExpandedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        setAppExpanded(appExpandedState, expanded)
    }
}
