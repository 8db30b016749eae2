package com.privarix.app.data.model

import android.content.Context
import com.privarix.app.util.L10n

/**
 * Every field but type has a default or is nullable, so a sparse record still builds; null
 * conditions act as an empty list.
 */
data class GestureAction(
    val type: ActionType,
    val param: String = "",
    val displayLabel: String = "",
    val conditions: List<DeviceCondition>? = null,
    val logic: String? = null,
    val groupLogic: List<String>? = null,   // per-group logic, read by logicOfGroup
    val delayMs: Long? = null,              // execute delay (0–5000ms)
    val mode: String? = null,
    val target: String? = null,
    val value: Int? = null,
    val timeoutMs: Long? = null,
    val extra: String? = null,
    val buttons: List<NotifButton>? = null,
) {
    // Execute delay in ms (0 = immediate), clamped to 0–5000ms.
    fun delay(): Long = (delayMs ?: 0L).coerceIn(0, 5000)

    // Number of actual groups (= max(groupLogic.size, maxGroup+1, 1))
    fun groupCount(): Int = maxOf(
        1,
        maxOf(
            groupLogic?.size ?: 0,
            (resolvedConditions().maxOfOrNull { it.group } ?: 0) + 1
        )
    )

    // Logic of group i, parsed from groupLogic.
    fun logicOfGroup(i: Int): ConditionLogic = ConditionLogic.parse(groupLogic?.getOrNull(i)) ?: ConditionLogic.AND

    // Conditions as ConditionSpec (groups × in-group logic)
    fun conditionSpec(): ConditionSpec = ConditionSpec(
        resolvedConditions(),
        List(groupCount()) { logicOfGroup(it) },
        topLogic()
    )

    // Resolved conditions list; empty if null
    fun resolvedConditions(): List<DeviceCondition> = conditions ?: emptyList()

    /**
     * Falls back to the localized type label when displayLabel is blank, when the type's label is
     * its own name, or when displayLabel equals the default-locale string, so a stored
     * untranslated default follows the current language.
     */
    fun title(c: Context): String {
        val default = L10n.str(c, type.labelRes)
        return if (displayLabel.isBlank()) default
            else if (type.labelIsTypeName || displayLabel == L10n.defaultString(c, type.labelRes)) default
            else displayLabel
    }

    /**
     * Joins the groups; parsed from logic, so a null logic gets whatever parse returns for null.
     */
    fun topLogic(): ConditionLogic = ConditionLogic.parse(logic) ?: ConditionLogic.AND
}
