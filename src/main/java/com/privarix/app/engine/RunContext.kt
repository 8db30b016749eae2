package com.privarix.app.engine

import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.RuleOptions

/**
 * Execution context for a rule run. Besides the rule's identity and
 * options it carries runtime state:
 *   - variable scope + the trigger's payload (for {token} substitution)
 *   - recursion depth
 *   - legacy device conditions
 */
class RunContext(
    val ruleId: Long,
    val ruleName: String,
    val options: RuleOptions,
    val scope: VarScope,
    val trigger: Map<String, String> = emptyMap(),
    val depth: Int = 0,
    val legacyConditions: List<DeviceCondition> = emptyList()
)
