/*
 * Confirms the action editor: it reads the type, parameter, draft and label states, shows a short
 * toast and stops at the first failing check, and otherwise hands onConfirm a draft copy carrying
 * those values.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import android.content.Context
import android.widget.Toast
import com.privarix.app.R
import com.privarix.app.data.model.ActionType

private class AddOrEditActionConfirm(
    private val context: Context,
    private val onConfirm: (ActionDraft) -> Unit,
    private val typeState: MutableState<ActionType>,
    private val paramState: MutableState<String>,
    private val draftState: MutableState<ActionDraft>,
    private val labelState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Calling a contact requires a non-blank parameter.
        if (typeValue(typeState) == ActionType.CALL_CONTACT && paramValue(paramState).isBlank()) {
            Toast.makeText(context, context.getString(R.string.pick_contact_first), Toast.LENGTH_SHORT).show()
            return
        }
        // A UI interaction whose draft target is "TEXT" also requires a non-blank parameter.
        if (typeValue(typeState) == ActionType.UI_INTERACTION && draftValue(draftState).target == "TEXT" && paramValue(paramState).isBlank()) {
            Toast.makeText(context, context.getString(R.string.ui_err_no_text), Toast.LENGTH_SHORT).show()
            return
        }
        val candidate = draftValue(draftState).copy(type = typeValue(typeState), param = paramValue(paramState), label = labelValue(labelState))
        // A non-null result is a string resource id shown as the error; null lets the confirm
        // proceed.
        validateDraft3(candidate)?.let {
            Toast.makeText(context, context.getString(it), Toast.LENGTH_SHORT).show()
            return
        }
        onConfirm(draftValue(draftState).copy(type = typeValue(typeState), param = paramValue(paramState), label = labelValue(labelState)))
    }
}
