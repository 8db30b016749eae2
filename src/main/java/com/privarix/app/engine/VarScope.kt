/*
 * Keeps one rule run's locals in insertion order behind the scope's own lock, so every read and
 * write is synchronized; the constructor drops entries whose names Variable.validName rejects.
 */
package com.privarix.app.engine

import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/**
 * A rule run's local variables, seeded from the rule's declared locals. Reads fall back to the
 * global [VariableStore] at the call sites; a name held here shadows the global one.
 */
class VarScope(locals: List<Variable>) {
    private val vars = LinkedHashMap<String, Variable>().apply {
        // A repeated name keeps its first position in the map but takes the later entry's value
        // and type.
        for (v in locals) if (Variable.validName(v.name)) put(v.name, v)
    }

    @Synchronized
    fun get(name: String): Variable? = vars[name]

    @Synchronized
    fun has(name: String): Boolean = vars.containsKey(name)

    /** Sets [name] in this scope, keeping the type it already has (TEXT when new). */
    @Synchronized
    fun set(name: String, value: String, type: VarType? = null) {
        // An explicit type wins over the stored one; e.g. set("x", "5") after set("x", "a", t)
        // keeps t.
        val t = type ?: vars[name]?.type ?: VarType.TEXT
        vars[name] = Variable(name, t, value)
    }

    @Synchronized
    fun all(): List<Variable> = vars.values.toList()
}
