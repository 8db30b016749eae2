/*
 * Provider test button: it puts a localized testing message in the status row, then starts a
 * coroutine in the given scope that waits for the controller's test and writes the result.
 */
package com.privarix.app.lightning

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// "Test" button under the provider settings. Shows the ctl.testProvider() message
// verbatim in the status row.
internal class TestProviderAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
    private val ctl: LightningController,
) : () -> Unit {
    /**
     * The testing text appears immediately; when testProvider returns, its message replaces it
     * unchanged in the status row.
     */
    override fun invoke() {
        // This is set before the launch, so the status row shows progress while the test runs.
        msg.value = context.getString(R.string.lt_testing)
        scope.launch {
            // testProvider is given an empty string; if scope is cancelled before it returns, the
            // testing text stays in msg.
            msg.value = ctl.testProvider("")
        }
    }
}
