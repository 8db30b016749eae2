/*
 * Renders a preview of one parsed rule inside a padded column: its name, its trigger, one numbered
 * line per action and any local variables, then a hint and two full-width buttons. The instance
 * captures the rule data together with the shared assistant state, and it passes that state on
 * when building the button handlers. SaveRuleClick receives the scope, app, data, context, status
 * and open callback. ClearChatAction receives the history, rule, issues and status states, so
 * clearing resets the same state that led to this preview.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.util.ActionSummary
import com.privarix.app.util.conditionSummary
import kotlinx.coroutines.CoroutineScope

/** The parsed rule as human-readable lines, with save and clear buttons. */
internal class AiPreviewContent(
    private val data: RuleJson.RuleData,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: PrivaRixApp,
    private val status: MutableState<String?>,
    private val onOpenRule: (Long) -> Unit,
    private val history: MutableList<AiClient.Msg>,
    private val rule: MutableState<RuleJson.RuleData?>,
    private val issues: MutableState<List<RuleJson.Issue>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            SectionTitle(stringResource(R.string.ai_preview))

            Text(stringResource(R.string.ai_preview_name, data.name))
            // triggerLabelRes may yield null; the raw trigger string is then shown in its place,
            // so an unrecognised trigger still appears verbatim.
            val triggerLabel = RuleIO.triggerLabelRes(data.trigger)
                ?.let { stringResource(it) }
            Text(stringResource(R.string.ai_preview_trigger, triggerLabel ?: data.trigger))

            // Actions are numbered from 1 through index + 1, matching their list order.
            data.actions.forEachIndexed { index, action ->
                val details = ActionSummary.details(context, action)
                // Condition text is added only when the action has resolved conditions and its
                // type's usesConditionsAsTest flag is false.
                val hasConditions = action.resolvedConditions().isNotEmpty() &&
                    !action.type.usesConditionsAsTest
                val conditions = if (hasConditions) {
                    " · " + conditionSummary(action.conditionSpec())(context)
                } else ""
                val delay = ActionSummary.delayLine(context, action)
                // Optional parts are appended in a fixed order. For example, the second action
                // with details "x", conditions and a delay becomes the action_numbered text for 2,
                // then " — x", then " · conditions", then " · delay". Blank details and a null
                // delay add nothing.
                Text(
                    stringResource(
                        R.string.action_numbered,
                        index + 1,
                        action.title(context),
                    ) +
                        (if (details.isNotBlank()) " — $details" else "") +
                        conditions + (delay?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The variables line is left out when there are no local variables; otherwise the
            // names are joined with the default ", " separator.
            if (data.localVars.isNotEmpty()) {
                Text(
                    stringResource(
                        R.string.ai_preview_vars,
                        data.localVars.joinToString(transform = VariableName),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Hint(stringResource(R.string.ai_confirm_hint))
            // Save uses the captured data rather than the rule state, so it persists exactly what
            // this preview displays.
            Button(
                onClick = SaveRuleClick(
                    scope = scope, app = app, rule = data,
                    context = context, status = status,
                    onOpenRule = onOpenRule,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(com.privarix.app.R.string.ai_save_and_edit)) }
            OutlinedButton(
                onClick = ClearChatAction(
                    history = history, rule = rule,
                    issues = issues, status = status,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(com.privarix.app.R.string.ai_clear)) }
        }
    }
}
