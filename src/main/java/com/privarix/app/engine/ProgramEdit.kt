/*
 * Edits a rule's action list so that If, Repeat and While blocks stay balanced, judging each
 * action only by its kind code. insertAt adds an opener together with its End. remove finds a
 * block's full span through matchingEnd, blockEnd and blockStart and drops it in one step. lines
 * gives each action the depth and parent heads the editor indents by. Every edit returns a new
 * list and leaves the input untouched; problem passes the kind codes to an outside planner and
 * reads back a status and an index.
 */
package com.privarix.app.engine

import com.privarix.app.core.KotlinProgram
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * Block-aware edits of a rule's action list: an If or Repeat is inserted with its End, and
 * removing an opener or its End removes the whole block, so the program's blocks stay whole.
 */
object ProgramEdit {

    /** One action's place in the program: its nesting depth and the indexes of its enclosing heads. */
    class Line(val depth: Int, val parents: List<Int>)

    private fun kind(a: GestureAction) = a.type.kind

    private fun opens(k: Int) = k == KotlinProgram.K_IF || k == KotlinProgram.K_REPEAT || k == KotlinProgram.K_WHILE

    private fun closes(k: Int) = k == KotlinProgram.K_END_IF || k == KotlinProgram.K_END_REPEAT

    private fun branch(k: Int) = k == KotlinProgram.K_ELSE_IF || k == KotlinProgram.K_ELSE

    /** The End type that closes [type], or null when [type] opens no block. */
    private fun closerOf(type: ActionType): ActionType? = when (type.kind) {
        KotlinProgram.K_IF -> ActionType.LOGIC_END_IF
        // While has no End of its own; it shares the Repeat End, and matchingEnd checks an End's
        // kind on that basis.
        KotlinProgram.K_REPEAT, KotlinProgram.K_WHILE -> ActionType.LOGIC_END_REPEAT
        else -> null
    }

    fun append(list: List<GestureAction>, action: GestureAction): List<GestureAction> =
        insertAt(list, list.size, action)

    /** Inserts [action] at [index] (clamped to the list); an opener brings its End right after it. */
    fun insertAt(list: List<GestureAction>, index: Int, action: GestureAction): List<GestureAction> {
        val out = list.toMutableList()
        // An index past either end is pulled back into range: in a list of 3, index 10 becomes 3
        // (an append) and -2 becomes 0.
        val at = index.coerceIn(0, out.size)
        out.add(at, action)
        closerOf(action.type)?.let { out.add(at + 1, GestureAction(it)) }
        return out
    }

    /**
     * Index where the body of the block head at [index] ends: the next Else/Else-if of the same
     * If, or the End that closes it. -1 when [index] is no block head or the block is not closed.
     */
    fun matchingEnd(list: List<GestureAction>, index: Int): Int {
        val head = list.getOrNull(index)?.let(::kind) ?: return -1
        if (!opens(head) && !branch(head)) return -1
        // Heads other than Repeat and While (If, Else-if, Else) belong to an If chain, which may
        // stop at a further Else or at an End-if.
        val ifChain = head != KotlinProgram.K_REPEAT && head != KotlinProgram.K_WHILE
        var depth = 0
        for (i in index + 1 until list.size) {
            val k = kind(list[i])
            when {
                opens(k) -> depth++
                closes(k) && depth > 0 -> depth--
                closes(k) -> return if ((k == KotlinProgram.K_END_IF) == ifChain) i else -1
                branch(k) && depth == 0 -> return if (ifChain) i else -1
            }
        }
        return -1
    }

    /** The End that closes the whole block opened at [index], Else branches included; -1 if none. */
    private fun blockEnd(list: List<GestureAction>, index: Int): Int {
        var end = matchingEnd(list, index)
        // Hops from branch to branch until the End: for [If, A, Else, B, End-if], matchingEnd goes
        // 0 → 2 (the Else) and then 2 → 4, so the If and its Else leave as one span.
        while (end >= 0 && branch(kind(list[end]))) end = matchingEnd(list, end)
        return end
    }

    /** The opener of the block that the End at [index] closes; -1 if none. */
    private fun blockStart(list: List<GestureAction>, index: Int): Int {
        var depth = 0
        // Walking back, Ends raise depth and openers lower it, while Else lines are passed over;
        // the first opener at depth 0 counts only if its own blockEnd is this End.
        for (i in index - 1 downTo 0) {
            val k = kind(list[i])
            when {
                closes(k) -> depth++
                opens(k) && depth > 0 -> depth--
                opens(k) -> return if (blockEnd(list, i) == index) i else -1
            }
        }
        return -1
    }

    /**
     * Removes the action at [index]; an opener or an End takes its whole block with it. An index
     * outside the list leaves the list as it is.
     */
    fun remove(list: List<GestureAction>, index: Int): List<GestureAction> {
        if (index !in list.indices) return list
        val k = kind(list[index])
        val range = when {
            // An opener with no matching End is removed alone, and its body stays in the list.
            opens(k) -> blockEnd(list, index).let { if (it >= 0) index..it else index..index }
            closes(k) -> blockStart(list, index).let { if (it >= 0) it..index else index..index }
            else -> index..index
        }
        return list.filterIndexed { i, _ -> i !in range }
    }

    /**
     * Depth and enclosing heads of each action. Else and Else-if sit at their If's depth and stand
     * in for it as the parent of their branch.
     */
    fun lines(list: List<GestureAction>): List<Line> {
        val stack = ArrayList<Int>()
        return list.mapIndexed { i, a ->
            val k = kind(a)
            when {
                opens(k) -> Line(stack.size, stack.toList()).also { stack.add(i) }
                branch(k) && stack.isNotEmpty() -> {
                    stack.removeAt(stack.size - 1)
                    // Else takes its If's place on the stack: for [If, A, Else, B, End-if], A has
                    // parent 0 and B has parent 2, both at depth 1, while Else and End-if sit at
                    // depth 0.
                    Line(stack.size, stack.toList()).also { stack.add(i) }
                }
                // An End with nothing open falls to the last case and keeps the current depth.
                closes(k) && stack.isNotEmpty() -> {
                    stack.removeAt(stack.size - 1)
                    Line(stack.size, stack.toList())
                }
                else -> Line(stack.size, stack.toList())
            }
        }
    }

    /**
     * The planner's complaint about the program, as (status code, index), or null when it plans
     * cleanly. [planner] is the core's block planner (see [LogicEngine]).
     */
    fun problem(list: List<GestureAction>, planner: (IntArray) -> IntArray): Pair<Int, Int>? {
        if (list.isEmpty()) return null
        val plan = planner(IntArray(list.size) { kind(list[it]) })
        // An empty plan counts as a bad kind, and a missing or negative index becomes 0.
        val status = plan.getOrElse(0) { KotlinProgram.ST_BAD_KIND }
        return if (status == KotlinProgram.ST_OK) null else status to plan.getOrElse(1) { 0 }.coerceAtLeast(0)
    }
}
