/*
 * Starts the rule being edited right away through RuleDispatcher, using the current editor state.
 * It may also show a long toast saying the run has started.
 */
package com.privarix.app.ui.rule

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.privarix.app.R
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.SpeechOverlap

class RunRuleNowAction(private val context: Context, private val state: State<EditRuleUiState>) : () -> Unit {
    override fun invoke() {
        // A blank name is replaced by the rule_name resource string. The state is read again for
        // each argument.
        RuleDispatcher.runRuleNow(context, editRuleState(state).name.ifBlank { context.getString(R.string.rule_name) }, editRuleState(state).actions, editRuleState(state).localVars, editRuleState(state).options, editRuleState(state).id)
        // The toast appears only when SpeechOverlap.startToast returns true for the list of action
        // types.
        if (SpeechOverlap.startToast(editRuleState(state).actions.map { it.type })) {
            Toast.makeText(context, context.getString(R.string.run_rule_now_started), Toast.LENGTH_LONG).show()
        }
    }
}
