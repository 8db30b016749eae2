/*
 * Callback that replaces only the delay of the current draft and keeps every other draft field
 * through copy.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class DelayLambda(
    private val draftState: MutableState<ActionDraft>,
) : (Long) -> Unit {
    override fun invoke(delayMs: Long) {
        val state = draftState
        setDraft(state, currentDraft(state).copy(delayMs = delayMs))
    }
}
