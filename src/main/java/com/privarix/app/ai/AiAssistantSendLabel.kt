/*
 * Supplies the send button's content as a composable row-scoped lambda whose text depends on
 * whether history is empty.
 */
package com.privarix.app.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/** Send button label: "generate" on the first turn, "send correction" afterwards. */
internal class AiAssistantSendLabel(private val history: List<AiClient.Msg>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The row scope is unused; history alone picks between the two labels.
        Text(
            if (history.isEmpty()) stringResource(R.string.ai_generate)
            else stringResource(R.string.ai_send_correction)
        )
    }
}
