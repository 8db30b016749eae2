package com.privarix.app.ai

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/**
 * Hint for the instruction field: "describe" while there is no history yet,
 * "correct" once earlier turns exist.
 */
internal class AiAssistantHintText(private val history: List<AiClient.Msg>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The history list is read at composition time, so the hint switches only when this is
        // recomposed with a list that has entries.
        Text(
            if (history.isEmpty()) stringResource(R.string.ai_describe_hint)
            else stringResource(R.string.ai_correct_hint)
        )
    }
}
