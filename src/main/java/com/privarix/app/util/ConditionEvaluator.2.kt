package com.privarix.app.util

import android.content.Context
import com.privarix.app.AppResources
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition

/** Localized label of a single condition, without its required/negated marker. */
fun conditionLabel(cond: DeviceCondition): (Context) -> String =
    when {
        cond.type == ConditionType.FOREGROUND_APP && cond.param.isNotBlank() ->
            txt(AppResources.string.label_with_value, txt(cond.type.labelRes), cond.param)
        // The label is built per context because the operator label and the value have to be
        // resolved together.
        cond.type == ConditionType.VARIABLE -> { c ->
            val op = CompareOp.of(cond.op)
            val opLabel = L10n.str(c, op?.labelRes ?: AppResources.string.op_unknown)
            // An operator that needs no value gets the shorter format, so no dangling empty value
            // is shown. An unknown operator still goes through the value format.
            if (op != null && !op.needsValue) {
                L10n.str(c, AppResources.string.cond_var_label_novalue, cond.param, opLabel)
            } else {
                L10n.str(c, AppResources.string.cond_var_label, cond.param, opLabel, cond.value ?: "")
            }
        }
        cond.type == ConditionType.TIME_RANGE ->
            txt(AppResources.string.label_with_value, txt(cond.type.labelRes), cond.param)
        else -> txt(cond.type.labelRes)
    }

/**
 * Human-readable summary of all condition groups. When [checks] is given, each
 * condition is marked as met, not met or unknown by its index.
 */
fun conditionSummary(
    spec: ConditionSpec,
    checks: List<ConditionCheck>? = null,
): (Context) -> String = { ctx ->
    val c = L10n.ctx(ctx)

    fun joiner(c: Context, logic: ConditionLogic?): String =
        c.getString(logic?.joinerRes ?: AppResources.string.logic_joiner_unknown)

    val groups = spec.groupLogic.indices.mapNotNull { group ->
        val parts = spec.conditions.indices
            .filter { spec.conditions[it].group == group }
            .map { index ->
                val text = conditionText(spec.conditions[index])(c)
                // Checks are matched by the condition's index in spec.conditions, not by its
                // position in the group. A missing entry leaves that condition unmarked.
                val check = checks?.getOrNull(index)
                when {
                    check == null -> text
                    // Unknown is tested before met, so an unknown check is never shown as met.
                    check.unknown -> c.getString(AppResources.string.mark_unknown, text)
                    check.met -> c.getString(AppResources.string.mark_met, text)
                    else -> c.getString(AppResources.string.mark_not_met, text)
                }
            }
        // Groups with no conditions are dropped here, so the joining below counts only non-empty
        // groups.
        if (parts.isEmpty()) null else parts.joinToString(joiner(c, spec.groupLogic[group]))
    }
    when {
        groups.isEmpty() -> c.getString(AppResources.string.no_conditions)
        // A single group is not wrapped, and the top-level joiner is not used.
        groups.size == 1 -> groups[0]
        else -> groups.joinToString(joiner(c, spec.top)) {
            c.getString(AppResources.string.logic_group_wrap, it)
        }
    }
}

// Conditions that are not required are shown negated.
private fun conditionText(cond: DeviceCondition): (Context) -> String =
    if (cond.required) conditionLabel(cond) else txt(AppResources.string.cond_not, conditionLabel(cond))

/** Describes the logic of the non-empty groups: a single group's logic, or the logic between groups. */
fun logicDescription(spec: ConditionSpec): (Context) -> String {
    // Only group indices that actually have conditions count. Conditions whose group lies outside
    // groupLogic are ignored.
    val groups = spec.groupLogic.indices.filter { group ->
        spec.conditions.any { it.group == group }
    }
    return if (groups.size <= 1) {
        // With no non-empty groups this falls back to group 0's logic, or to the unknown label if
        // groupLogic is empty.
        logicLabel(spec.groupLogic.getOrNull(groups.firstOrNull() ?: 0))
    } else {
        txt(AppResources.string.logic_between_groups_desc, logicLabel(spec.top), groups.size)
    }
}

fun logicLabel(logic: ConditionLogic?): (Context) -> String =
    txt(logic?.labelRes ?: AppResources.string.logic_unknown)
