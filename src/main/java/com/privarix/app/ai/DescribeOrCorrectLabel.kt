/*
 * Shows the describe string while the message history is empty and the correct string once it
 * holds any message. The choice is made from the list's size at composition time.
 */
package com.privarix.app.ai

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

private class DescribeOrCorrectLabel(
    private val history: MutableList<AiClient.Msg>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            stringResource(
                if (history.isEmpty()) R.string.ai_describe
                else R.string.ai_correct,
            ),
        )
    }
}
