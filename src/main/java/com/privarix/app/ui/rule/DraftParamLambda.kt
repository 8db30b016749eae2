/*
 * Callback that stores a whole new draft and then mirrors its param into the separate param state,
 * so the two stay in step.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class DraftParamLambda(
    private val draftState: MutableState<ActionDraft>,
    private val paramState: MutableState<String>,
) : (ActionDraft) -> Unit {
    override fun invoke(draft: ActionDraft) {
        setDraft(draftState, draft)
        setParam(paramState, draft.param)
    }
}
