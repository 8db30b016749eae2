/*
 * Acts as the save button's onClick. It launches saveRuleAndOpen in the captured coroutine scope,
 * so the suspend save runs after invoke has already returned. All of its arguments are fixed when
 * the handler is built.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveRuleClick(
    private val scope: CoroutineScope,
    private val app: PrivaRixApp,
    private val rule: RuleJson.RuleData,
    private val context: Context,
    private val status: MutableState<String?>,
    private val onOpenRule: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch { saveRuleAndOpen(app, rule, context, status, onOpenRule) }
    }
}
