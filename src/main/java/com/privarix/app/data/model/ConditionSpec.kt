package com.privarix.app.data.model

/**
 * A multi-condition gate: [conditions] joined by [groupLogic], with [top] as the overall join
 * (may be null).
 */
data class ConditionSpec(
    val conditions: List<DeviceCondition>,
    val groupLogic: List<ConditionLogic>,
    val top: ConditionLogic?,
) {
    companion object {
        /** All conditions in group 0, joined by AND. */
        fun allOf(conditions: List<DeviceCondition>): ConditionSpec {
            // One logic value fills both the single group join and the top join, so group 0 and
            // the whole spec agree.
            val logic = ConditionLogic.AND
            return ConditionSpec(conditions.map { it.copy(group = 0) }, listOf(logic), logic)
        }
    }
}
