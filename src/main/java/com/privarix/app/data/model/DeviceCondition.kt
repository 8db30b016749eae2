package com.privarix.app.data.model

/**
 * One device condition on a gesture: its [type], whether it is [required], an optional
 * [param], a [group] index, and an optional comparison [op] (a [CompareOp] code) against
 * [value].
 */
data class DeviceCondition(
    val type: ConditionType,
    val required: Boolean = true,
    val param: String = "",
    val group: Int = 0,
    val op: Int? = null,
    val value: String? = null,
)
