/*
 * Wraps a RuleDao so callers can read rules as lists or Flows, decode a rule's JSON text columns
 * into model objects through one shared Converters, and write rules back. Writes go through save,
 * setEnabled and delete. Each of these calls the optional afterChange listener and swallows any
 * Exception it throws, so a failing listener does not stop the write. save keeps a stored rule's
 * creation time and any trigger, variables or options the caller leaves null, so a partial edit
 * does not wipe them.
 */
package com.privarix.app.data.repository

import com.privarix.app.data.db.Converters
import com.privarix.app.data.db.RuleDao
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import kotlinx.coroutines.flow.Flow

class RuleRepository(private val dao: RuleDao) {
    /**
     * One instance serves every parse and serialize call in this class.
     */
    private val converters = Converters()

    // Se invoca tras cada cambio: id de la regla, regla guardada (null al borrar) y si fue un borrado.
    // Los errores que lance se ignoran.
    @Volatile
    var afterChange: ((ruleId: Long, rule: Rule?, isDelete: Boolean) -> Unit)? = null

    fun observeAll(): Flow<List<Rule>> = dao.observeAll()

    suspend fun getAll(): List<Rule> = dao.getAll()

    suspend fun getById(id: Long): Rule? = dao.getById(id)

    suspend fun getByName(name: String): Rule? = dao.getByName(name)

    suspend fun getEnabledByGesture(gesture: String): List<Rule> =
        dao.getEnabledByGesture(gesture)

    suspend fun getEnabled(): List<Rule> = dao.getEnabled()

    fun observeEnabled(): Flow<List<Rule>> = dao.observeEnabled()

    // ── Parsers helpers ──────────────────────────────────────────────────────

    fun parseActions(rule: Rule): List<GestureAction> =
        converters.fromActionsJson(rule.actionsJson)

    fun parseConditions(rule: Rule): List<DeviceCondition> =
        converters.fromConditionsJson(rule.conditionsJson)

    fun parseTrigger(rule: Rule): TriggerConfig =
        converters.parseTrigger(rule.triggerJson)

    fun parseLocalVars(rule: Rule): List<Variable> =
        converters.parseVars(rule.localVarsJson)

    fun parseOptions(rule: Rule): RuleOptions =
        converters.parseOptions(rule.optionsJson)

    // ── Writers ──────────────────────────────────────────────────────────────

    suspend fun save(
        id: Long = 0L,
        gesture: String,
        name: String,
        actions: List<GestureAction>,
        conditions: List<DeviceCondition>,
        enabled: Boolean = true,
        trigger: TriggerConfig? = null,
        variables: List<Variable>? = null,
        options: RuleOptions? = null
    ): Long {
        // Conserva los metadatos existentes si no se pasan.
        val existing = if (id != 0L) dao.getById(id) else null
        // Actions and conditions are always rebuilt from the arguments, with no fallback to the
        // stored row.
        val actionsJson = converters.toActionsJson(actions)
        val conditionsJson = converters.toConditionsJson(conditions)
        // A new rule, or an id with no stored row, gets the current time.
        val createdAt = existing?.createdAt ?: System.currentTimeMillis()
        // Fallback order is the given trigger, then the stored column, then an empty string when
        // neither exists.
        val triggerJsonVal = trigger?.let { converters.triggerJson(it) }
            ?: existing?.triggerJson
            ?: ""
        // For example, variables = null on an existing rule keeps its stored localVarsJson, while
        // on a new rule it becomes "[]".
        val varsJsonVal = variables?.let { converters.varsJson(it) }
            ?: existing?.localVarsJson
            ?: "[]"
        val optionsJsonVal = options?.let { converters.optionsJson(it) }
            ?: existing?.optionsJson
            ?: "{}"
        val rule = Rule(
            id = id,
            gestureType = gesture,
            name = name,
            actionsJson = actionsJson,
            conditionsJson = conditionsJson,
            enabled = enabled,
            createdAt = createdAt,
            triggerJson = triggerJsonVal,
            localVarsJson = varsJsonVal,
            optionsJson = optionsJsonVal
        )
        // An id of 0 means insert, and the DAO's returned id is used. Any other id updates that
        // row and returns the same id.
        val savedId = if (id != 0L) { dao.update(rule); id } else { dao.insert(rule) }
        // The copy carries savedId, so a newly inserted rule reaches the listener with its real id
        // instead of 0.
        try { afterChange?.invoke(savedId, rule.copy(id = savedId), false) } catch (_: Exception) {}
        return savedId
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) {
        // An unknown id returns without writing or notifying the listener.
        val rule = dao.getById(id) ?: return
        val updated = rule.copy(enabled = enabled)
        dao.update(updated)
        try { afterChange?.invoke(id, updated, false) } catch (_: Exception) {}
    }

    suspend fun delete(id: Long) {
        // The listener runs before the row is removed, with a null rule and isDelete true.
        try { afterChange?.invoke(id, null, true) } catch (_: Exception) {}
        dao.deleteById(id)
    }
}
