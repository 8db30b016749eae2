/*
 * After an action test, clears the shown result and, if the tested action still exists in the
 * current UI state, passes it to the condition-test callback.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.privarix.app.data.model.GestureAction

private class RunActionAfterTestAction(
    private val result: TestActionResult,
    private val runCondTest: (GestureAction) -> Unit,
    private val stateDelegate: State<EditRuleUiState>,
    private val testResultDelegate: MutableState<TestActionResult?>,
) : () -> Unit {
    override fun invoke() {
        // The delegate reads stateDelegate.value at this moment, so the latest actions list is
        // used rather than the one present at construction.
        val state by stateDelegate
        // getOrNull yields null for an out-of-range index, e.g. actionIndex 3 with only two
        // actions, so a stale index is skipped instead of throwing.
        val action = state.actions.getOrNull(result.actionIndex)
        // The result is cleared before the callback runs, whether or not the action was found.
        testResultDelegate.value = null
        if (action != null) {
            runCondTest(action)
        }
    }
}
