/*
 * Carries out the variable actions and reports each outcome as a Result holding the written value
 * or an error kind. set checks and coerces the new value before writing. add, append and clear
 * first look the name up in the run's scope and then in the global store. Every write goes through
 * write, which picks the scope or the store.
 */
package com.privarix.app.engine

import com.privarix.app.core.KotlinProgram
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/**
 * The variable actions (set, add, append, clear). A name held by the run's [VarScope] is written
 * there; otherwise the global [VariableStore] is used.
 */
object VarOps {

    enum class Err { BAD_NAME, NOT_A_NUMBER, MISSING, BAD_VALUE }

    data class Result(val ok: Boolean, val value: String = "", val err: Err? = null)

    private fun fail(e: Err) = Result(false, err = e)

    private fun find(scope: VarScope?, name: String): Variable? =
        scope?.get(name) ?: VariableStore.get(name)

    private fun write(scope: VarScope?, v: Variable, local: Boolean): Result {
        /**
         * A name the scope already holds stays there, and local forces the scope even for a new
         * name; a write the store refuses comes back as BAD_VALUE.
         */
        if (local || scope?.has(v.name) == true) {
            // local = true with no scope cannot happen in a run: every RunContext carries one
            scope?.set(v.name, v.value, v.type) ?: return fail(Err.BAD_VALUE)
        } else if (!VariableStore.put(v)) {
            return fail(Err.BAD_VALUE)
        }
        return Result(true, v.value)
    }

    fun set(scope: VarScope?, name: String, raw: String, type: VarType, local: Boolean): Result {
        if (!Variable.validName(name)) return fail(Err.BAD_NAME)
        val value = Variable.coerce(type, raw) ?: return fail(
            if (type == VarType.NUMBER) Err.NOT_A_NUMBER else Err.BAD_VALUE)
        return write(scope, Variable(name, type, value), local)
    }

    /** Adds [sign] × [step] to a number variable. */
    fun add(scope: VarScope?, name: String, step: String, sign: Int): Result {
        if (!Variable.validName(name)) return fail(Err.BAD_NAME)
        val cur = find(scope, name) ?: return fail(Err.MISSING)
        // A blank current value counts as 0: value 3, step 2 and sign -1 store the formatted 1.0
        // as a NUMBER.
        val a = KotlinProgram.parseNumber(cur.value.ifBlank { "0" }) ?: return fail(Err.NOT_A_NUMBER)
        val b = KotlinProgram.parseNumber(step) ?: return fail(Err.NOT_A_NUMBER)
        val sum = Variable.formatNumber(a.toDouble() + sign * b.toDouble())
        return write(scope, Variable(name, VarType.NUMBER, sum), false)
    }

    /** Appends [text] to a variable; a missing one is created as TEXT. */
    fun append(scope: VarScope?, name: String, text: String): Result {
        if (!Variable.validName(name)) return fail(Err.BAD_NAME)
        val cur = find(scope, name)
        // The result is always TEXT, even when the variable was a number.
        return write(scope, Variable(name, VarType.TEXT, (cur?.value ?: "") + text), false)
    }

    /** Empties a variable: "" for text, 0 for a number, false for a boolean. */
    fun clear(scope: VarScope?, name: String): Result {
        if (!Variable.validName(name)) return fail(Err.BAD_NAME)
        val cur = find(scope, name) ?: return fail(Err.MISSING)
        val empty = when (cur.type) {
            VarType.NUMBER -> "0"
            VarType.BOOLEAN -> "false"
            VarType.TEXT -> ""
        }
        // copy keeps the variable's type, so only its value changes.
        return write(scope, cur.copy(value = empty), false)
    }
}
