package com.privarix.app.lightning

import com.privarix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a one-word test prompt and returns the text to show for the result.
 */
suspend fun LightningController.testProvider(typed: String): String = withContext(Dispatchers.IO) {
    // Only LtError becomes a failure message. Any other exception reaches the caller.
    try {
        str(R.string.lt_test_ok, testCloud("Reply with the single word OK.", typed).second)
    } catch (e: LtError) {
        str(R.string.lt_test_fail, errText(e))
    }
}
