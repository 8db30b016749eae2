/*
 * Saves the rule through RuleIO with the RENAME conflict mode, then reports the rule's name in the
 * status text.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson

/** Saves the previewed rule, then opens the rule with the highest id. */
internal suspend fun saveRuleAndOpen(
    app: PrivaRixApp, rule: RuleJson.RuleData, context: Context,
    status: MutableState<String?>, onOpenRule: (Long) -> Unit,
) {
    RuleIO.save(app, listOf(rule), RuleIO.Conflict.RENAME)
    status.value = context.getString(R.string.ai_saved_rule, rule.name)
    // The largest id in the repository is passed to onOpenRule; if the repository is empty,
    // maxByOrNull returns null and no rule is opened.
    app.ruleRepository.getAll().maxByOrNull { it.id }?.let { onOpenRule(it.id) }
}
