/*
 * Turns a flat list of block-kind codes into jump tables for if/else-if/else, repeat/while and
 * break, and evaluates conditions for those blocks. Conditions are compared either as numbers or
 * as ASCII-case-insensitive text. Numbers are accepted only in a strict decimal form, after
 * Arabic-Indic digits are mapped to ASCII. Condition results are three-valued: NOT_MET, MET, or
 * UNKNOWN when the operands can't be compared or the operator isn't handled. The constants here
 * are shared by callers, so the numeric values of kinds, statuses and operators must stay stable.
 */
package com.privarix.app.core

import java.util.regex.Pattern

/**
 * Program-model helpers: block planning, value comparison and regex
 * matching (pure `java.util.regex` + string ops).
 */
object KotlinProgram {

    const val ST_TOO_LONG = 10
    const val MAX_ITEMS = 500
    const val MAX_DEPTH = 16

    const val K_PLAIN = 0; const val K_IF = 1; const val K_ELSE_IF = 2; const val K_ELSE = 3
    const val K_END_IF = 4; const val K_REPEAT = 5; const val K_WHILE = 6; const val K_END_REPEAT = 7; const val K_BREAK = 8
    const val ST_OK = 0; const val ST_UNEXPECTED_END_IF = 1; const val ST_UNEXPECTED_END_REPEAT = 2
    const val ST_ELSE_WITHOUT_IF = 3; const val ST_ELSE_AFTER_ELSE = 4
    const val ST_BREAK_OUTSIDE_LOOP = 5; const val ST_UNCLOSED_IF = 6
    const val ST_UNCLOSED_REPEAT = 7; const val ST_BAD_KIND = 8; const val ST_TOO_DEEP = 9
    const val OP_EQ = 0; const val OP_NE = 1; const val OP_LT = 2; const val OP_GT = 3; const val OP_LE = 4; const val OP_GE = 5
    const val OP_CONTAINS = 6; const val OP_NOT_CONTAINS = 7; const val OP_STARTS = 8; const val OP_ENDS = 9; const val OP_REGEX = 10
    const val OP_IS_EMPTY = 11; const val OP_NOT_EMPTY = 12
    const val NOT_MET = 0; const val MET = 1; const val UNKNOWN = 2

    /**
     * One open block on the planner stack: `open` is the index of its opener, and `last` is the
     * most recent head in an if's branch chain, to be linked to the next branch.
     */
    class Frame(val open: Int, val isIf: Boolean, var last: Int, var seenElse: Boolean)

    /** ASCII-only (A–Z) lowercase. */
    private fun lower(s: String): String {
        val out = StringBuilder(s.length)
        /**
         * Only 65..90 ('A'..'Z') is shifted by 32, so non-ASCII letters keep their case in every
         * text comparison.
         */
        for (ch in s) out.append(if (ch.code in 65..90) (ch.code + 32).toChar() else ch)
        return out.toString()
    }

    /** Maps Arabic-Indic digits, the Arabic decimal separator and the minus sign to ASCII. */
    private fun normalizeDigits(s: String): String {
        val out = StringBuilder(s.length)
        for (ch in s) {
            val c = ch.code
            when {
                // Example: code 1635 maps to 1635 - 1632 + 48 = 51, which is '3'.
                c in 1632..1641 -> out.append((c - 1632 + 48).toChar())
                c in 1776..1785 -> out.append((c - 1776 + 48).toChar())
                c == 1643 -> out.append('.')
                c == 8722 -> out.append('-')
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Only these four ASCII characters count as blanks, so other Unicode spaces survive trimming
     * and make a number fail to parse.
     */
    private fun isSpaceChar(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r'

    private fun trimWs(s: String): String {
        var a = 0; var b = s.length
        while (a < b && isSpaceChar(s[a])) a++
        while (b > a && isSpaceChar(s[b - 1])) b--
        return s.subSequence(a, b).toString()
    }

    private fun boolInt(b: Boolean) = if (b) 1 else 0

    fun parseNumber(s: String): Double? {
        val t = normalizeDigits(trimWs(s))
        if (t.isEmpty() || t.length > 40) return null
        var i = 0
        // Accepted shape is an optional sign, at least one digit, then optionally '.' followed by
        // at least one digit and nothing else. So "1e5", ".5" and "5." give null. For example, "
        // -٣.5 " normalises to "-3.5" and yields -3.5.
        if (t[i] == '+' || t[i] == '-') i++
        var intd = 0
        while (i < t.length && t[i] in '0'..'9') { i++; intd++ }
        if (intd == 0) return null
        if (i < t.length) {
            if (t[i] != '.') return null
            i++
            var fracd = 0
            while (i < t.length && t[i] in '0'..'9') { i++; fracd++ }
            if (fracd == 0 || i != t.length) return null
        }
        return t.toDoubleOrNull()
    }

    fun compare(op: Int, left: String, right: String): Int {
        val lhs = trimWs(left); val rhs = trimWs(right)
        val a = parseNumber(lhs); val b = parseNumber(rhs)
        return when (op) {
            OP_EQ, OP_NE -> {
                // Equality is numeric when both sides parse, so "1.0" equals "+1". Otherwise it is
                // text equality after trimming and ASCII lowercasing.
                val eq = if (a != null && b != null) a == b else lower(lhs) == lower(rhs)
                boolInt(if (op == OP_EQ) eq else !eq)
            }
            OP_LT, OP_GT, OP_LE, OP_GE -> {
                // Ordering never falls back to text: if either side isn't a number, the result is
                // UNKNOWN.
                if (a == null || b == null) UNKNOWN
                else boolInt(when (op) { OP_LT -> a < b; OP_GT -> a > b; OP_LE -> a <= b; else -> a >= b })
            }
            OP_CONTAINS -> boolInt(lower(lhs).contains(lower(rhs)))
            OP_NOT_CONTAINS -> boolInt(!lower(lhs).contains(lower(rhs)))
            OP_STARTS -> boolInt(lower(lhs).startsWith(lower(rhs)))
            OP_ENDS -> boolInt(lower(lhs).endsWith(lower(rhs)))
            // Only the trimmed left operand is tested and the right one is ignored. OP_REGEX also
            // lands in the else branch below, because regex() handles it.
            OP_IS_EMPTY -> boolInt(lhs.isEmpty())
            OP_NOT_EMPTY -> boolInt(lhs.isNotEmpty())
            else -> UNKNOWN
        }
    }

    /**
     * Uses find(), so a match anywhere in the untrimmed left side counts. Oversized inputs or a
     * pattern that fails to compile give UNKNOWN instead of throwing.
     */
    fun regex(left: String, pattern: String): Int = try {
        if (left.length > 20000 || pattern.length > 500) UNKNOWN
        else boolInt(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(left).find())
    } catch (e: Exception) { UNKNOWN }

    /**
     * Linear block planner. Returns `[status, error, next[n], end[n], depth[n]]`;
     * `int[0]=0` (ST_OK) on success.
     */
    fun plan(kinds: IntArray): IntArray {
        val n = kinds.size
        val next = IntArray(n) { -1 }
        val end = IntArray(n) { -1 }
        val depth = IntArray(n)
        // Here the error slot holds the limit rather than an item index.
        if (n > MAX_ITEMS) return failPlan(n, depth, ST_TOO_LONG, MAX_ITEMS)
        val stack = ArrayList<Frame>()
        for (idx in 0 until n) {
            val code = kinds[idx]
            when (code) {
                // An opener's depth is the stack size before its own push, so it sits at the same
                // depth as its neighbours.
                K_PLAIN -> depth[idx] = stack.size
                K_IF -> {
                    depth[idx] = stack.size
                    if (stack.size + 1 > MAX_DEPTH) return failPlan(n, depth, ST_TOO_DEEP, idx)
                    stack.add(Frame(idx, true, idx, false))
                }
                K_REPEAT, K_WHILE -> {
                    depth[idx] = stack.size
                    if (stack.size + 1 > MAX_DEPTH) return failPlan(n, depth, ST_TOO_DEEP, idx)
                    stack.add(Frame(idx, false, idx, false))
                }
                K_ELSE_IF, K_ELSE -> {
                    val top = stack.lastOrNull()
                    if (top == null || !top.isIf) {
                        depth[idx] = stack.size
                        return failPlan(n, depth, ST_ELSE_WITHOUT_IF, idx)
                    }
                    // A branch takes the depth of its if, and the previous branch head's next is
                    // pointed at it to extend the chain.
                    depth[idx] = stack.size - 1
                    if (top.seenElse) return failPlan(n, depth, ST_ELSE_AFTER_ELSE, idx)
                    next[top.last] = idx
                    top.last = idx
                    if (code == K_ELSE) top.seenElse = true
                }
                K_END_IF -> {
                    val top = stack.lastOrNull()
                    if (top == null || !top.isIf) {
                        depth[idx] = stack.size
                        return failPlan(n, depth, ST_UNEXPECTED_END_IF, idx)
                    }
                    stack.removeAt(stack.size - 1)
                    depth[idx] = stack.size
                    // Walks the chain from the if to set every branch's end to this end-if. For
                    // [IF, PLAIN, ELSE, PLAIN, END_IF]: next[0]=2, next[2]=4, end[0]=end[2]=4.
                    next[top.last] = idx
                    var chain = top.open
                    while (true) {
                        end[chain] = idx
                        chain = next[chain]
                        if (chain < 0 || chain == idx) break
                    }
                }
                K_END_REPEAT -> {
                    val top = stack.lastOrNull()
                    if (top == null || top.isIf) {
                        depth[idx] = stack.size
                        return failPlan(n, depth, ST_UNEXPECTED_END_REPEAT, idx)
                    }
                    stack.removeAt(stack.size - 1)
                    depth[idx] = stack.size
                    // The opener jumps past the loop, and the end-repeat jumps back to the opener.
                    // For [REPEAT, PLAIN, END_REPEAT]: next[0]=2, end[0]=2, next[2]=0, end[2]=2.
                    next[top.open] = idx
                    end[top.open] = idx
                    next[idx] = top.open
                    end[idx] = idx
                }
                K_BREAK -> {
                    depth[idx] = stack.size
                    var loop: Frame? = null
                    // Searches outward past any enclosing ifs for the nearest loop.
                    for (f in stack.asReversed()) if (!f.isIf) { loop = f; break }
                    if (loop == null) return failPlan(n, depth, ST_BREAK_OUTSIDE_LOOP, idx)
                    next[idx] = loop.open
                }
                else -> {
                    depth[idx] = stack.size
                    return failPlan(n, depth, ST_BAD_KIND, idx)
                }
            }
        }
        val left = stack.lastOrNull()
        // Reports the innermost block that was left open.
        if (left != null) return failPlan(n, depth, if (left.isIf) ST_UNCLOSED_IF else ST_UNCLOSED_REPEAT, left.open)
        // A break's end is filled only after the pass, because its loop's end index is unknown
        // until the end-repeat is reached. By this point every loop is closed.
        for (idx in 0 until n) if (kinds[idx] == K_BREAK) end[idx] = end[next[idx]]
        // out: [status, error, next[n], end[n], depth[n]]
        val out = IntArray(2 + 3 * n)
        out[0] = ST_OK; out[1] = -1
        for (idx in 0 until n) { out[2 + idx] = next[idx]; out[2 + n + idx] = end[idx]; out[2 + 2 * n + idx] = depth[idx] }
        return out
    }

    private fun failPlan(n: Int, depth: IntArray, code: Int, at: Int): IntArray {
        // On failure, next and end stay -1. Depth is filled up to the failing item, and later
        // items keep the default 0.
        val out = IntArray(2 + 3 * n) { -1 }
        out[0] = code; out[1] = at
        for (i in 0 until n) out[2 + 2 * n + i] = depth[i]
        return out
    }
}
