/*
 * Resets the shared test-result state to null, so anything observing it sees no current result.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class ClearTestResultAction(
    private val testResultDelegate: MutableState<TestActionResult?>,
) : () -> Unit {
    override fun invoke() {
        testResultDelegate.value = null
    }
}
