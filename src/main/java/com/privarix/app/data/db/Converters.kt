package com.privarix.app.data.db

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.NotifButton
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * JSON helpers for the rule columns: actions, conditions, options, trigger
 * and variables.
 *
 * Loading is lenient: unparseable JSON yields an empty list or the default
 * value, null entries are skipped, actions of an unknown type are dropped,
 * unknown condition types become UNSUPPORTED, delays are clamped to
 * 0..5000 ms and at most three notification buttons are kept.
 */
class Converters {

    private val gson = Gson()

    // --- Actions -----------------------------------------------------------

    fun fromActionsJson(json: String): List<GestureAction> {
        val raw: List<RawAction> = try {
            // Gson returns null rather than throwing for input such as the literal "null", so the
            // elvis keeps the result non-null.
            gson.fromJson<List<RawAction>>(json, object : TypeToken<List<RawAction>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        // A JSON array can hold null elements even though the declared element type is non-null,
        // so nulls are removed before mapping.
        return raw.filterNotNull().mapNotNull { r ->
            val type = ActionType.fromName(r.type) ?: return@mapNotNull null
            // Every field of RawAction may be null, so each one is given a default or passed on as
            // nullable here.
            GestureAction(
                type = type,
                param = r.param.orEmpty(),
                displayLabel = r.displayLabel.orEmpty(),
                conditions = r.conditions?.filterNotNull()?.map { it.toModel() } ?: emptyList(),
                logic = r.logic,
                // Missing group operators default to AND.
                groupLogic = r.groupLogic?.map { it ?: "AND" },
                // Clamped to 0..5000 ms.
                delayMs = (r.delayMs ?: 0L).coerceIn(0L, 5_000L),
                mode = r.mode,
                target = r.target,
                value = r.value,
                timeoutMs = r.timeoutMs,
                extra = r.extra,
                buttons = r.buttons?.filterNotNull()?.take(3),
            )
        }
    }

    /**
     * The model is written directly, and reading it back relies on RawAction using the same field
     * names as GestureAction.
     */
    fun toActionsJson(list: List<GestureAction>): String = gson.toJson(list)

    // --- Conditions --------------------------------------------------------

    fun fromConditionsJson(json: String): List<DeviceCondition> {
        val raw: List<RawCondition> = try {
            gson.fromJson<List<RawCondition>>(json, object : TypeToken<List<RawCondition>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Nulls are skipped as with actions, but conditions of an unknown type are kept rather
        // than dropped.
        return raw.filterNotNull().map { it.toModel() }
    }

    fun toConditionsJson(list: List<DeviceCondition>): String = gson.toJson(list)

    /**
     * Shared by top-level conditions and the conditions nested inside each action, so both follow
     * the same defaults.
     */
    private fun RawCondition.toModel(): DeviceCondition =
        DeviceCondition(
            // Unknown types map to UNSUPPORTED instead of being dropped.
            type = ConditionType.fromName(type) ?: ConditionType.UNSUPPORTED,
            // A missing flag defaults to required.
            required = required ?: true,
            param = param.orEmpty(),
            group = group ?: 0,
            op = op,
            value = value,
        )

    // --- Flat option / config blobs ------------------------------------------

    fun optionsJson(o: RuleOptions): String = gson.toJson(o)

    fun parseOptions(json: String?): RuleOptions =
        if (json.isNullOrBlank()) RuleOptions()
        else try {
            // Blank input is handled before parsing, and a null result or a parse failure both
            // fall back to default options.
            gson.fromJson(json, RuleOptions::class.java) ?: RuleOptions()
        } catch (e: Exception) {
            RuleOptions()
        }

    /**
     * A missing or default trigger is stored as an empty string, matching the column default, and
     * parseTrigger turns blank text back into TriggerConfig(), so the round trip holds.
     */
    fun triggerJson(trigger: TriggerConfig?): String =
        if (trigger == null || trigger == TriggerConfig()) "" else gson.toJson(trigger)

    fun parseTrigger(json: String?): TriggerConfig =
        if (json.isNullOrBlank()) TriggerConfig()
        else try {
            gson.fromJson(json, TriggerConfig::class.java) ?: TriggerConfig()
        } catch (e: Exception) {
            TriggerConfig()
        }

    fun varsJson(v: List<Variable>): String = gson.toJson(v)

    /** Variables with an invalid name are dropped; a missing type becomes
     *  TEXT and a missing value an empty string. */
    fun parseVars(json: String?): List<Variable> {
        // Blank text, which includes rows created with the column default, yields no variables
        // without calling Gson.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val raw: List<Variable> =
                gson.fromJson<List<Variable>>(json, object : TypeToken<List<Variable>>() {}.type) ?: emptyList()
            // A missing name is checked as an empty string. Invalid entries are filtered before
            // the copy, so defaults are only filled in for variables that are kept.
            raw.filterNotNull()
                .filter { Variable.validName(it.name.orEmpty()) }
                .map { it.copy(type = it.type ?: VarType.TEXT, value = it.value.orEmpty()) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- Raw shapes (untrusted input) ---------------------------------------

    data class RawCondition(
        val type: String?,
        val required: Boolean?,
        val param: String?,
        val group: Int?,
        val op: Int?,
        val value: String?,
    )

    /**
     * All properties are nullable because Gson leaves absent keys as null even when Kotlin
     * declares a type non-null.
     */
    data class RawAction(
        val type: String?,
        val param: String?,
        val displayLabel: String?,
        val conditions: List<RawCondition>?,
        val logic: String?,
        val groupLogic: List<String?>?,
        val delayMs: Long?,
        val mode: String?,
        val target: String?,
        val value: Int?,
        val timeoutMs: Long?,
        val extra: String?,
        val buttons: List<NotifButton>?,
    )
}
