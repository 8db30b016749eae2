/*
 * Wraps the assistant's send step as a no-argument callback, such as a button's onClick, that
 * forwards all its captured screen state to send.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleJson
import kotlinx.coroutines.CoroutineScope

/**
 * Send the current input text as the next instruction via [send].
 */
internal class AiAssistantSendAction(
    private val input: MutableState<String>,
    private val ctx: Context,
    private val history: MutableList<AiClient.Msg>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val settings: AiSettings,
    private val rule: MutableState<RuleJson.RuleData?>,
    private val issues: MutableState<List<RuleJson.Issue>>,
) : () -> Unit {
    override fun invoke() {
        // Both the input holder and its text read at click time are passed, so send gets the
        // instruction as it stood when the action ran.
        send(
            ctx, history, scope, busy, status, settings, rule, issues,
            input, input.value
        )
    }
}
