/*
 * Holds a LogicEvaluation together with a function that produces the outcome text.
 */
package com.privarix.app.ui.rule

import android.content.Context
import com.privarix.app.util.LogicEvaluation

/**
 * The outcome text needs a Context, so it is built only when the function is called.
 */
internal data class ConditionTestResult(
    val eval: LogicEvaluation,
    val outcome: (Context) -> String,
)
