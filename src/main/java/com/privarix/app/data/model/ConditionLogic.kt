package com.privarix.app.data.model

import com.privarix.app.R

/**
 * Logic joiners between conditions: AND (all) and OR (any).
 */
enum class ConditionLogic(
    val code: Int,
    /** Label for the all/any choice. */
    val labelRes: Int,
    /** Short inline wording between conditions: "AND" / "OR". */
    val joinerRes: Int,
) {
    /**
     * Codes 0 and 1 are stable ids; parse goes by name, so renaming an entry breaks saved values.
     */
    AND(0, R.string.logic_all, R.string.logic_joiner_and),
    OR(1, R.string.logic_any, R.string.logic_joiner_or);

    companion object {
        /** Saved name -> logic; a missing name gives AND, an unknown name gives null. */
        fun parse(s: String?): ConditionLogic? =
            if (s == null) AND else entries.firstOrNull { it.name == s }
    }
}
