package com.privarix.app.ui.rule

import android.content.Context
import android.widget.Toast
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.L10n
import com.privarix.app.util.SayOnce
import com.privarix.app.util.conditionSummary
import com.privarix.app.util.logicDescription
import com.privarix.app.util.txt

/**
 * Run the action once, ignoring its conditions, and report the result.
 * The toast is skipped while a screen reader is on.
 */
private suspend fun runActionTest(context: Context, action: GestureAction): TestActionResult {
    val app = context.applicationContext
    val tested = ActionExecutor(app).test(action)
    // Counts conditions that exist but were bypassed; zero leaves the message without the skipped
    // note.
    val skipped = action.resolvedConditions().size
    val prefix = if (tested.ok) R.string.check_prefix else R.string.cross_prefix
    var message = L10n.str(app, prefix, tested.message)
    if (skipped > 0) message = L10n.str(app, R.string.test_toast_skipped, message)
    // With a screen reader on no toast is shown, so the caller gets the outcome only through the
    // returned result.
    if (!SayOnce.screenReaderOn(app)) {
        Toast.makeText(L10n.ctx(app), message, Toast.LENGTH_LONG).show()
    }
    // The returned message omits the check/cross prefix and skipped note; those go only into the
    // toast text.
    return TestActionResult(tested.ok, tested.message, skipped)
}

/**
 * Run the rule's own conditions, and run the action only if they pass.
 * Logs the attempt.
 */
private suspend fun runConditionTest(context: Context, action: GestureAction): ConditionTestResult {
    val app = context.applicationContext
    val evaluator = ConditionEvaluator(app)
    val spec = action.conditionSpec()
    // Refresh must come before evaluate so the checks read current values for exactly the
    // conditions in this spec.
    evaluator.refresh(spec.conditions)
    val evaluation = evaluator.evaluate(spec)
    val result = if (evaluation.met) {
        val tested = ActionExecutor(app).test(action)
        txt(
            if (tested.ok) R.string.cond_test_ran else R.string.cond_test_exec_failed,
            tested.message,
        )
    } else {
        // When blocked, the action never runs; only the count of failed conditions is reported.
        txt(R.string.cond_test_not_run, evaluation.failed.size)
    }
    val label = DispatchLog.actionName(action)
    val entry = when {
        // An action with no conditions logs a plain entry, without logic or condition summary.
        evaluation.checks.isEmpty() -> txt(R.string.log_test_ran, label)
        evaluation.met -> txt(
            R.string.log_test_ran_logic,
            label,
            logicDescription(spec),
            conditionSummary(spec, evaluation.checks),
        )
        else -> txt(
            R.string.log_test_blocked_logic,
            label,
            conditionSummary(spec, evaluation.checks),
            DispatchLog.reasons(evaluation.failed),
        )
    }
    // Every attempt is logged, whether the action ran or was blocked.
    DispatchLog.add(entry)
    return ConditionTestResult(evaluation, result)
}
