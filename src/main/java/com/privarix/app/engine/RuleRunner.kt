/*
 * Runs a rule's parsed action list through a LogicEngine, with an anonymous Host that checks
 * conditions, runs actions, sleeps, handles nested rule calls and writes progress to DispatchLog.
 * The usual path is runRule, which parses actions and builds a RunContext with contextFor before
 * handing both to run. Inside run, one ConditionEvaluator and one ActionExecutor are created and
 * shared by every host callback for that execution. A nested run-rule action re-enters runRule
 * with depth plus one and the caller's name as the trigger, and is refused once depth reaches
 * MAX_DEPTH.
 */
package com.privarix.app.engine

import android.os.SystemClock
import android.util.Log
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.conditionSummary
import com.privarix.app.util.logicDescription
import com.privarix.app.util.txt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Executes a rule's actions in order.
 *
 * Each action's conditions (with its ALL / ANY / NOT logic) are refreshed
 * and checked right before it runs.
 */
object RuleRunner {

    private const val TAG = "RuleRunner"
    /**
     * A top-level rule runs at depth 0, so a chain of rules at depths 0 to 4 can run; a rule at
     * depth 4 still runs, but its run-rule actions fail.
     */
    const val MAX_DEPTH = 4

    /**
     * Build the run context for [rule] from its stored options, local
     * variables and conditions.
     */
    fun contextFor(
        app: PrivaRixApp,
        rule: Rule,
        trigger: Map<String, String>,
        depth: Int = 0,
    ): RunContext {
        val repo = app.ruleRepository
        return RunContext(
            ruleId = rule.id,
            ruleName = rule.name,
            options = repo.parseOptions(rule),
            scope = VarScope(repo.parseLocalVars(rule)),
            trigger = trigger,
            depth = depth,
            legacyConditions = repo.parseConditions(rule),
        )
    }

    /** Find a rule by id first, falling back to its name. */
    suspend fun findRule(app: PrivaRixApp, idText: String, nameText: String): Rule? {
        val repo = app.ruleRepository
        // " 12 " parses to 12; text that is not a whole number gives null, and only the name
        // lookup is tried.
        val id = idText.trim().toLongOrNull()
        // An id that parses but matches no stored rule also falls through to the name lookup.
        if (id != null) repo.getById(id)?.let { return it }
        // A blank name gives null instead of a lookup; a name not stored as written is matched in any case.
        return nameText.takeIf { it.isNotBlank() }?.let { repo.getByName(it) ?: repo.getAll().firstOrNull { r -> r.name.equals(it, true) } }
    }

    /**
     * Run [actions] (already parsed) for [context] through a [LogicEngine],
     * checking each action's conditions before it runs.
     */
    suspend fun run(
        app: PrivaRixApp,
        actions: List<GestureAction>,
        context: RunContext,
    ): LogicEngine.Result {
        // Uptime at the start of the run, used to report when each action began relative to the
        // rule.
        val started = SystemClock.uptimeMillis()
        VariableStore.init(app)
        val evaluator = ConditionEvaluator(app)
        // Conditions can read the rule's local variables and the trigger values through the
        // evaluator.
        evaluator.scope = context.scope
        evaluator.trigger = context.trigger
        val executor = ActionExecutor(app)

        val name = context.ruleName
        val host = object : LogicEngine.Host {
            override fun now() = SystemClock.elapsedRealtime()

            override suspend fun runRule(index: Int, action: GestureAction): Boolean {
                // Nested rule calls stop at a fixed depth
                if (context.depth >= MAX_DEPTH) {
                    DispatchLog.add(txt(R.string.log_run_rule_depth, name, MAX_DEPTH))
                    return false
                }
                // The action's param is tried as an id and its display label as a name.
                val sub = RuleRunner.findRule(app, action.param, action.displayLabel)
                if (sub == null) {
                    val label = action.displayLabel.ifBlank { action.param }
                    DispatchLog.add(txt(R.string.log_run_rule_missing, name, label))
                    return false
                }
                DispatchLog.add(txt(R.string.log_run_rule, name, sub.name))
                // Adding the pair replaces any existing "trigger" key, so for rule "A" the trigger
                // {"trigger":"Boot"} becomes {"trigger":"A"} for the sub-rule.
                val result = RuleRunner.runRule(
                    app, sub,
                    trigger = context.trigger + ("trigger" to name),
                    depth = context.depth + 1,
                )
                // A sub-rule that ends through a stop still counts as success for the caller; any
                // other result makes this action fail.
                return result == LogicEngine.Result.COMPLETED || result == LogicEngine.Result.STOPPED
            }

            override suspend fun allowed(index: Int, action: GestureAction): Boolean {
                val label = DispatchLog.actionName(action)
                // An action with its own conditions uses its own logic; otherwise the rule-level
                // list applies with ALL logic.
                val spec: ConditionSpec = if (action.resolvedConditions().isNotEmpty()) {
                    action.conditionSpec()
                } else {
                    // Actions without their own conditions use the rule-level list
                    ConditionSpec.allOf(context.legacyConditions)
                }
                // Condition values are refreshed just before evaluation so the result reflects the
                // current state.
                if (spec.conditions.isNotEmpty()) evaluator.refresh(spec.conditions)
                val result = evaluator.evaluate(spec)

                if (result.met) {
                    // Passing actions are logged either as run without conditions or with the
                    // logic used and a summary of each check.
                    DispatchLog.add(
                        if (result.checks.isEmpty()) {
                            // No conditions were checked
                            txt(R.string.log_ran_no_cond, name, label)
                        } else {
                            txt(
                                R.string.log_ran_logic, name, label,
                                logicDescription(spec),
                                conditionSummary(spec, result.checks),
                            )
                        },
                    )
                } else {
                    // Blocked actions are logged with the check summary and the reasons from the
                    // failed conditions.
                    DispatchLog.add(
                        txt(
                            R.string.log_blocked_logic, name, label,
                            conditionSummary(spec, result.checks),
                            DispatchLog.reasons(result.failed),
                        ),
                    )
                }
                return result.met
            }

            override suspend fun run(index: Int, action: GestureAction): Boolean {
                val label = DispatchLog.actionName(action)
                val t0 = SystemClock.uptimeMillis()
                return try {
                    val outcome = executor.runAction(action, context)
                    // For example, with the rule started at 1000 ms and this action at 1250 ms,
                    // startedMs is 250.
                    val startedMs = t0 - started
                    val tookMs = SystemClock.uptimeMillis() - t0
                    Log.i(
                        "FMD.Latency",
                        "$name #$index ${action.type}: start ${startedMs} ms after rule start, took ${tookMs} ms",
                    )
                    // A failed outcome is both logged and shown as a toast with the executor's
                    // message, then reported as false.
                    if (!outcome.ok) {
                        DispatchLog.add(txt(R.string.log_action_failed, name, label, outcome.message))
                        executor.toast(outcome.message)
                    }
                    outcome.ok
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Falls back to the exception's class name when there is no message.
                    DispatchLog.add(txt(R.string.log_action_failed, name, label, e.message ?: e.javaClass.simpleName))
                    Log.e(TAG, "action ${action.type} in $name failed", e)
                    false
                }
            }

            // Unlike allowed, this checks only the action's own conditions, with no rule-level
            // fallback and no logging; no conditions means true.
            override suspend fun test(index: Int, action: GestureAction): Boolean {
                val spec = action.conditionSpec()
                if (spec.conditions.isEmpty()) return true
                evaluator.refresh(spec.conditions)
                return evaluator.evaluate(spec).met
            }

            // The suspending delay lets a cancelled rule end during a wait.
            override suspend fun sleep(ms: Long) = delay(ms)

            // Event indexes point into the same actions list given to run.
            override fun event(event: LogicEngine.Event) {
                // Skipped events are not logged, and plan errors report the action's position
                // counted from 1.
                when (event) {
                    is LogicEngine.Event.Waiting ->
                        DispatchLog.add(
                            txt(
                                R.string.log_waiting, name,
                                DispatchLog.actionName(actions[event.index]), event.ms,
                            ),
                        )
                    is LogicEngine.Event.WaitDone ->
                        if (!event.met) {
                            DispatchLog.add(
                                txt(R.string.log_wait_timeout, name, event.waitedMs),
                            )
                        }
                    is LogicEngine.Event.Branch ->
                        DispatchLog.add(
                            txt(
                                if (event.taken) R.string.log_branch_true
                                else R.string.log_branch_false,
                                name, DispatchLog.actionName(actions[event.index]),
                            ),
                        )
                    is LogicEngine.Event.LoopCap ->
                        DispatchLog.add(txt(R.string.log_loop_cap, name, event.cap))
                    is LogicEngine.Event.StepCap ->
                        DispatchLog.add(txt(R.string.log_step_cap, name, event.steps))
                    is LogicEngine.Event.Stopped ->
                        DispatchLog.add(txt(R.string.log_rule_stopped, name))
                    is LogicEngine.Event.Skipped -> Unit
                    is LogicEngine.Event.PlanError ->
                        DispatchLog.add(
                            txt(R.string.log_plan_error, name, txt(ProgramText.INSTANCE.statusRes(event.status)), event.index + 1),
                        )
                }
            }
        }

        // The engine plans the action list with FmdCore.planProgram and calls back into the host
        // for every step.
        return LogicEngine(FmdCore::planProgram, host).execute(actions)
    }

    /**
     * Parse [rule]'s actions and run them with a fresh context.
     */
    suspend fun runRule(
        app: PrivaRixApp,
        rule: Rule,
        trigger: Map<String, String>,
        depth: Int = 0,
    ): LogicEngine.Result {
        val actions = app.ruleRepository.parseActions(rule)
        // Each call builds a new context, so a sub-rule uses its own options and local variables
        // rather than the caller's.
        val context = contextFor(app, rule, trigger, depth)
        return run(app, actions, context)
    }
}
