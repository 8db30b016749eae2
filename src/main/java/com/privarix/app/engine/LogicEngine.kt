package com.privarix.app.engine

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * Schedules a list of [GestureAction]s. It never performs an action itself.
 * The [Host] supplies every side effect. This engine only decides *whether* to
 * call it, *in what order* and *how many times*, and waits between steps.
 *
 * Plan encoding (returned by [planner] for the actions' branch kinds): a header
 * of two ints (status, index), followed by the parallel int arrays `next[]`,
 * `end[]` and `depth[]`, one entry per action; `depth[]` is carried but not read
 * here. The engine checks the header and length before
 * walking the plan. It cannot prove that execution halts, because that depends
 * on what `test()` returns. The step cap therefore bounds a plan to at most
 * [maxSteps] steps.
 */
public class LogicEngine(
    private val planner: (IntArray) -> IntArray,
    private val host: Host,
    private val maxSteps: Int = MAX_STEPS,
    private val pollMs: Long = POLL_MS,
) {
    /**
     * These arrays are replaced on every execute call. Two overlapping calls on one engine would
     * share them.
     */
    private lateinit var end: IntArray
    private lateinit var next: IntArray

    /** Every side effect and every clock read in the engine, behind one seam. */
    public interface Host {
        /** Whether a plain action may run now. */
        public suspend fun allowed(index: Int, ga: GestureAction): Boolean

        /** Evaluate the action's condition. */
        public suspend fun test(index: Int, ga: GestureAction): Boolean

        /** Run a plain action. */
        public suspend fun run(index: Int, ga: GestureAction): Boolean

        /** Run a RUN_RULE action. */
        public suspend fun runRule(index: Int, ga: GestureAction): Boolean

        /** Current time in ms. */
        public fun now(): Long

        /** Pause for the given number of ms. */
        public suspend fun sleep(ms: Long)

        /** Report a scheduling event. */
        public fun event(e: Event)
    }

    /** Scheduling events. Running an action is not reported here. */
    public sealed class Event {
        public data class Branch(val index: Int, val taken: Boolean) : Event()
        public data class Skipped(val index: Int) : Event()
        public data class Waiting(val index: Int, val ms: Long) : Event()
        public data class WaitDone(val index: Int, val met: Boolean, val waitedMs: Long) : Event()
        public data class Stopped(val index: Int) : Event()
        public data class LoopCap(val index: Int, val cap: Int) : Event()
        public data class StepCap(val steps: Int) : Event()
        public data class PlanError(val status: Int, val index: Int) : Event()
    }

    public enum class Result { COMPLETED, STOPPED, PLAN_ERROR, STEP_CAP }

    /** Execute a compiled plan to completion (or stop / cap). */
    public suspend fun execute(list: List<GestureAction>): Result {
        val n = list.size
        val flat = planner(kinds(list))
        // reject a plan whose status or length doesn't match the action list
        if (flat.size != 2 + 3 * n || flat[0] != 0) {
            return Result.PLAN_ERROR.also {
                // The status and index fall back to 8 and 0 when the plan is too short to hold a
                // header.
                host.event(Event.PlanError(flat.getOrElse(0) { 8 }, flat.getOrElse(1) { 0 }))
            }
        }
        next = IntArray(n) { flat[2 + it] }
        end = IntArray(n) { flat[2 + n + it] }
        val spent = IntArray(n)
        var i = 0
        var steps = 0
        // The plan finishes when the index leaves the list, for example when end[i] + 1 equals n.
        while (i in 0 until n) {
            // Every node visited counts as a step, including loop ends and skipped branch nodes.
            if (++steps > maxSteps) {
                host.event(Event.StepCap(maxSteps))
                return Result.STEP_CAP
            }
            val ga = list[i]
            when (ga.type.kind) {
                // IF: test it and its chained siblings, continue after the one taken
                1 -> i = chooseBranch(list, i)
                // reached by falling through a taken branch: skip to past its end
                2, 3, 8 -> i = end[i] + 1
                // This kind has no scheduling effect, so the walk just moves to the next action.
                4 -> i++
                // counted repeat: enter the body only if the count is positive
                5 -> {
                    pause(i, ga)
                    // Resetting on entry means an inner loop inside an outer loop starts its count
                    // fresh on each outer pass.
                    spent[i] = 0
                    i = if (repeatCount(ga) <= 0) end[i] + 1 else i + 1
                }
                // while: enter the body only if the test passes
                6 -> {
                    pause(i, ga)
                    // Resetting on entry means the while cap restarts each time an outer loop
                    // re-enters this loop.
                    spent[i] = 0
                    val m = host.test(i, ga)
                    host.event(Event.Branch(i, m))
                    i = if (m) i + 1 else end[i] + 1
                }
                // loop end: count the pass and decide whether to go round again
                7 -> {
                    val open = next[i]
                    // Passes are counted before the loop decides whether to go round again. With
                    // repeatCount 3 the body runs 3 times: the count goes 1 and 2, which are below
                    // 3 and jump back, then 3, which falls through. The count is read again on
                    // every pass.
                    spent[open]++
                    i = if (list[open].type.kind == 5) {
                        if (spent[open] < repeatCount(list[open])) open + 1 else i + 1
                    } else {
                        // The while test is repeated here, not at the opening node. A later pass
                        // jumps to open + 1, so the opening node's delay and reset run only once
                        // per entry.
                        val cap = whileCap(list[open])
                        if (spent[open] >= cap) {
                            host.event(Event.LoopCap(open, cap))
                            i + 1
                        } else {
                            pause(open, list[open])
                            val m = host.test(open, list[open])
                            host.event(Event.Branch(open, m))
                            if (m) open + 1 else i + 1
                        }
                    }
                }
                else -> when (ga.type) {
                    ActionType.LOGIC_STOP -> {
                        host.event(Event.Stopped(i))
                        return Result.STOPPED
                    }
                    ActionType.LOGIC_WAIT_UNTIL -> {
                        pause(i, ga)
                        val t0 = host.now()
                        val deadline = t0 + waitTimeout(ga)
                        var met = host.test(i, ga)
                        // poll until the condition holds or the timeout passes; each poll is a step
                        while (!met && host.now() < deadline) {
                            if (++steps > maxSteps) {
                                host.event(Event.StepCap(maxSteps))
                                return Result.STEP_CAP
                            }
                            // The sleep is clamped between 1 ms and pollMs. With 600 ms left it
                            // sleeps 250 ms; with 100 ms left it sleeps 100 ms. The lower bound
                            // keeps a zero or negative remainder from becoming a sleep of 0.
                            host.sleep((deadline - host.now()).coerceAtMost(pollMs).coerceAtLeast(1))
                            met = host.test(i, ga)
                        }
                        host.event(Event.WaitDone(i, met, host.now() - t0))
                        // A timed-out wait in any other mode carries on with the next action.
                        if (!met && ga.mode == MODE_STOP_ON_TIMEOUT) {
                            host.event(Event.Stopped(i))
                            return Result.STOPPED
                        }
                        i++
                    }
                    ActionType.RUN_RULE -> {
                        pause(i, ga)
                        host.runRule(i, ga)
                        i++
                    }
                    else -> {
                        pause(i, ga)
                        // only actions the host allows run; the rest are reported as skipped
                        if (host.allowed(i, ga)) host.run(i, ga) else host.event(Event.Skipped(i))
                        i++
                    }
                }
            }
        }
        return Result.COMPLETED
    }

    /**
     * Tests the IF at [i], then its chained kind-2 siblings in order. Returns the
     * index after the first one that passes, or the index just past the node the
     * chain ends on when none does.
     */
    private suspend fun chooseBranch(list: List<GestureAction>, i: Int): Int {
        pause(i, list[i])
        val m = host.test(i, list[i])
        host.event(Event.Branch(i, m))
        if (m) return i + 1
        var j = next[i]
        // The chain ends on the first node that is not kind 2. When no test passes, execution
        // resumes just past that node.
        while (list[j].type.kind == 2) {
            pause(j, list[j])
            val mm = host.test(j, list[j])
            host.event(Event.Branch(j, mm))
            if (mm) return j + 1
            j = next[j]
        }
        // Every test in the chain failed here.
        return j + 1
    }

    /**
     * A delay of zero or less neither sleeps nor reports a Waiting event.
     */
    private suspend fun pause(i: Int, ga: GestureAction) {
        val d = ga.delay()
        if (d > 0) {
            host.event(Event.Waiting(i, d))
            host.sleep(d)
        }
    }

    public companion object {
        /** Hard ceiling on how many queue steps one plan may execute (wait polls included). */
        public const val MAX_STEPS: Int = 20_000
        /** How often a wait re-tests its condition. */
        public const val POLL_MS: Long = 250

        public const val DEFAULT_REPEAT: Int = 2
        public const val MAX_REPEAT: Int = 1_000
        public const val DEFAULT_WHILE_CAP: Int = 100
        public const val MAX_WHILE: Int = 10_000
        public const val DEFAULT_WAIT_MS: Long = 10_000
        public const val MAX_WAIT_MS: Long = 3_600_000
        public const val MODE_STOP_ON_TIMEOUT: String = "STOP_ON_TIMEOUT"

        /**
         * A null value gives 2 repeats. A negative value becomes 0, which skips the body entirely.
         */
        public fun repeatCount(a: GestureAction): Int =
            (a.value ?: DEFAULT_REPEAT).coerceIn(0, MAX_REPEAT)

        /**
         * The lower bound of 1 guarantees at least one pass before the loop cap is checked.
         */
        public fun whileCap(a: GestureAction): Int =
            (a.value ?: DEFAULT_WHILE_CAP).coerceIn(1, MAX_WHILE)

        /**
         * A null timeout gives 10 s. The result is clamped to between 0 and one hour.
         */
        public fun waitTimeout(a: GestureAction): Long =
            (a.timeoutMs ?: DEFAULT_WAIT_MS).coerceIn(0, MAX_WAIT_MS)

        /** Branch kind of each action, in list order, as passed to the planner. */
        public fun kinds(actions: List<GestureAction>): IntArray =
            IntArray(actions.size) { actions[it].type.kind }
    }
}
