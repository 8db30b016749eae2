package com.privarix.app.data.model

import com.privarix.app.R

/**
 * Comparison operators for the Variable condition. `needsValue` is false for the operators
 * that take no comparison value.
 */
enum class CompareOp(val code: Int, val labelRes: Int, val needsValue: Boolean = true) {
    EQ(0, R.string.op_eq),
    NE(1, R.string.op_ne),
    LT(2, R.string.op_lt),
    GT(3, R.string.op_gt),
    LE(4, R.string.op_le),
    GE(5, R.string.op_ge),
    CONTAINS(6, R.string.op_contains),
    NOT_CONTAINS(7, R.string.op_not_contains),
    STARTS(8, R.string.op_starts),
    ENDS(9, R.string.op_ends),
    REGEX(10, R.string.op_regex),
    IS_EMPTY(11, R.string.op_empty, needsValue = false),
    NOT_EMPTY(12, R.string.op_not_empty, needsValue = false);

    companion object {
        /**
         * A null code never matches, since every code is a plain number, so null and unknown codes
         * both give null; callers must handle that rather than assume a default.
         */
        fun of(code: Int?): CompareOp? = entries.firstOrNull { it.code == code }
    }
}
