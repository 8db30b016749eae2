package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType

internal class SelectTypeLambda(
    private val actionType: ActionType,
    private val typeState: MutableState<ActionType>,
    private val draftState: MutableState<ActionDraft>,
    private val labelState: MutableState<String>,
    private val paramState: MutableState<String>,
    private val typeExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Picking the type that is already selected keeps the draft, label and param as they are.
        if (actionType != addOrEditActionDialogLambda53(typeState)) {
            // Type changed: start a fresh draft that keeps only the delay
            addOrEditActionDialogLambda64(
                draftState,
                ActionDraft(
                    type = actionType,
                    delayMs = addOrEditActionDialogLambda63(draftState).delayMs,
                ),
            )
            // These types never reuse a label or param from the previous type, so both are
            // cleared.
            if (actionType.labelIsTypeName || actionType.needsShizuku) {
                addOrEditActionDialogLambda60(labelState, "")
                addOrEditActionDialogLambda57(paramState, "")
            } else {
                val type = actionType
                // Label and param are kept only for APPS-category types other than UI_INTERACTION
                if (type == ActionType.UI_INTERACTION || type.category != ActionCategory.APPS) {
                    addOrEditActionDialogLambda60(labelState, "")
                    addOrEditActionDialogLambda57(paramState, "")
                }
            }
        }
        // The type is stored and the menu closed on every pick, even when the type did not change.
        addOrEditActionDialogLambda54(typeState, actionType)
        invokeLambda23Lambda2(typeExpandedState, false)
    }
}
