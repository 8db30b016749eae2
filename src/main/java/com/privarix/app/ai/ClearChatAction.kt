/*
 * Resets the conversation by clearing the parsed rule, validator issues, message history and
 * status text; the input text is left unchanged.
 */
package com.privarix.app.ai

import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleJson

internal class ClearChatAction(
    private val history: MutableList<AiClient.Msg>,
    private val rule: MutableState<RuleJson.RuleData?>,
    private val issues: MutableState<List<RuleJson.Issue>>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rule.value = null; issues.value = emptyList(); history.clear(); status.value = null
    }
}
