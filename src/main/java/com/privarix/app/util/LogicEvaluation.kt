/*
 * Holds the outcome of evaluating a ConditionSpec, with per-condition checks tied by index to
 * spec.conditions so results can be filtered by a condition's group.
 */
package com.privarix.app.util

import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.DeviceCondition

/** Result of evaluating a full logic spec. */
data class LogicEvaluation(
    val spec: ConditionSpec,
    val checks: List<ConditionCheck>,   // aligned 1:1 with spec.conditions
    val groupMet: List<Boolean>,        // per group
    val met: Boolean,
) {
    /**
     * Matches checks to conditions by position, so checks must not be longer than spec.conditions.
     */
    fun checksOfGroup(group: Int): List<ConditionCheck> =
        checks.filterIndexed { i, _ -> spec.conditions[i].group == group }

    fun groupHasConditions(group: Int): Boolean = spec.conditions.any { it.group == group }

    /**
     * Built again on each access.
     */
    val failed: List<ConditionCheck> get() = checks.filterNot { it.met }
}
