/*
 * Click handler for one action type in the type menu. On a real change it resets the draft to that
 * type and carries over only the delay. It then clears label and param unless the new type may
 * keep them. In every case it records the type and closes the menu.
 */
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
        // Picking the type that is already selected skips the reset, so the draft, label and param
        // survive unchanged.
        if (actionType != currentType(typeState)) {
            // Type changed: start a fresh draft that keeps only the delay
            setDraft(
                draftState,
                ActionDraft(
                    type = actionType,
                    delayMs = currentDraft(draftState).delayMs,
                ),
            )
            // Types whose label is the type name, or that need Shizuku, always start with an empty
            // label and param.
            if (actionType.labelIsTypeName || actionType.needsShizuku) {
                setLabel(labelState, "")
                setParam(paramState, "")
            } else {
                val type = actionType
                // Label and param are kept only for APPS-category types other than UI_INTERACTION
                if (type == ActionType.UI_INTERACTION || type.category != ActionCategory.APPS) {
                    setLabel(labelState, "")
                    setParam(paramState, "")
                }
            }
        }
        setType(typeState, actionType)
        setTypeMenuExpanded(typeExpandedState, false)
    }
}
