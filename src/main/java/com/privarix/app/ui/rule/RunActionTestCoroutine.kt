/*
 * Suspending job that tests one gesture action and publishes the outcome into the shared
 * test-result state, tagged with the action's position in the list.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.GestureAction

internal class RunActionTestCoroutine(
    private val ctx: Context,
    private val action: GestureAction,
    private val idx: Int,
    private val testResultDelegate: MutableState<TestActionResult?>,
) {
    suspend fun run() {
        val direct = runActionTest(ctx, action)
        // copy replaces actionIndex with idx so later handlers can find the action by position;
        // the state is written only after runActionTest returns.
        testResultDelegate.value = direct.copy(actionIndex = idx)
    }
}
