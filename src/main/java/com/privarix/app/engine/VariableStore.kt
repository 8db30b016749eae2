/*
 * Keeps a list of global variables in memory as a StateFlow and mirrors it to SharedPreferences as
 * Gson JSON. `init` loads the stored list once. Each `put` or `delete` builds a new list and hands
 * it to `save`, which sorts it by name, publishes it to the flow and writes it back. Until `init`
 * has run, changes reach only the flow.
 */
package com.privarix.app.engine

import android.content.Context
import android.content.SharedPreferences
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global named variables, persisted to SharedPreferences. The list is kept sorted by name
 * and capped at [MAX] entries.
 */
object VariableStore {
    private const val PREFS = "fmd_vars"
    private const val KEY = "globals"
    private const val MAX = 200

    private val gson = Gson()
    /**
     * Stays null until `init` runs, and `save` skips the disk write while it is null.
     */
    private var prefs: SharedPreferences? = null

    private val _flow = MutableStateFlow<List<Variable>>(emptyList())
    val flow: StateFlow<List<Variable>> = _flow.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        // Calling `init` again keeps the list that was loaded first and does not reread storage.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val type = object : TypeToken<List<Variable>>() {}.type
        _flow.value = try {
            // When the key is missing, "[]" parses to an empty list. The elvis covers JSON that
            // parses to null.
            val loaded: List<Variable> = gson.fromJson(p.getString(KEY, "[]"), type) ?: emptyList()
            // Drop entries whose names are not valid and fill in fields that were stored as null.
            loaded.filter { Variable.validName(it.name ?: "") }
                .map { v ->
                    v.copy(
                        type = v.type ?: VarType.TEXT,
                        value = v.value ?: "",
                    )
                }
        } catch (_: Exception) {
            // Any parse failure starts the store empty. The stored JSON stays as it is until the
            // next `save` overwrites it.
            emptyList()
        }
    }

    private fun save(list: List<Variable>) {
        // The list is sorted only here, so a list loaded by `init` keeps its stored order until
        // the first change.
        _flow.value = list.sortedBy { it.name }
        prefs?.edit()?.putString(KEY, gson.toJson(_flow.value))?.apply()
    }

    fun all(): List<Variable> = _flow.value
    fun get(name: String): Variable? = _flow.value.firstOrNull { it.name == name }

    /** Create or update a variable. Returns false when the cap is reached. */
    @Synchronized
    fun put(variable: Variable): Boolean {
        val list = _flow.value.toMutableList()
        // An existing name is replaced in place and the size does not change. With 200 entries,
        // updating a stored name succeeds, but a new name returns false.
        val idx = list.indexOfFirst { it.name == variable.name }
        if (idx >= 0) {
            list[idx] = variable
        } else {
            if (list.size >= MAX) return false
            list.add(variable)
        }
        save(list)
        return true
    }

    @Synchronized
    fun delete(name: String) {
        // An unknown name still triggers `save`, which rewrites the same list.
        save(_flow.value.filterNot { it.name == name })
    }
}
