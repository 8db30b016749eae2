/*
 * Stores an incoming action draft and copies its param and label into their own text states
 * through the setDraft, setParam and setLabel helpers, in that order.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class SetDraftParamAndLabelAlt(
    private val draftState: MutableState<ActionDraft>,
    private val paramState: MutableState<String>,
    private val labelState: MutableState<String>,
) : (ActionDraft) -> Unit {
    override fun invoke(draft: ActionDraft) {
        // The label and param fields are overwritten from the draft alongside storing it.
        setDraft(draftState, draft)
        setParam(paramState, draft.param)
        setLabel(labelState, draft.label)
    }
}
