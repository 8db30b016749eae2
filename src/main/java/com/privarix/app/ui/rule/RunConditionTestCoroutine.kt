/*
 * Suspending job that runs the condition test for one gesture action and stores its result in the
 * shared condition-test state.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.GestureAction

internal class RunConditionTestCoroutine(
    private val ctx: Context,
    private val action: GestureAction,
    private val condTestDelegate: MutableState<ConditionTestResult?>,
) {
    suspend fun run() {
        val cond = runConditionTest(ctx, action)
        // The state is written only after runConditionTest returns, so a thrown exception leaves
        // the previous value in place.
        condTestDelegate.value = cond
    }
}
