/*
 * Builds a correction message from the current validator issues and hands it to send, along with
 * all the shared assistant state. Only the last 20 issues are included: with 25 issues, issues 6
 * to 25 appear, each formatted by IssueSummary and separated by "; ". The issue list is read when
 * the click happens, not when the handler is created.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleJson
import kotlinx.coroutines.CoroutineScope

internal class AiRetryWithIssues(
    private val issues: MutableState<List<RuleJson.Issue>>,
    private val context: Context,
    private val history: MutableList<AiClient.Msg>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val settings: AiSettings,
    private val rule: MutableState<RuleJson.RuleData?>,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Feeds the validator issues back as a correction request.
        send(
            context, history, scope, busy, status, settings, rule, issues, input,
            "The JSON was rejected by the validator: " +
                issues.value.takeLast(20)
                    .joinToString(
                        "; ",
                        transform = IssueSummary,
                    ) +
                ". Return a corrected JSON object only.",
        )
    }
}
