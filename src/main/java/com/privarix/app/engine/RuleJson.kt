/*
 * Reads and writes rule exports as JSON, and checks every imported rule before handing it back as
 * RuleData. parseFile checks the file header, then passes each element of "rules" to validateRule.
 * parseSingle pulls one object out of free text and passes it to the same validateRule.
 * validateRule collects Issues from triggerOk, checkTriggerConfig and validateAction, then asks
 * the caller's planner to accept the action structure, and returns a rule only when no issue was
 * raised. export and ruleToJson go the other way, and share the Gson instances and the Converters
 * object with the import path.
 */
package com.privarix.app.engine

import com.privarix.app.data.db.Converters
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.regex.Pattern

/**
 * Rules JSON: one parser for whole files and single rules. Nothing
 * imported runs before this passes; rejection is per rule and reported
 * precisely.
 *
 * Data model: format "fmd-rules", version 1, app, exportedAt, rules[].
 * Unknown actions and unknown condition types reject the rule.
 * There is no eval/templating — fields are typed data, not programs.
 */
object RuleJson {

    /**
     * export writes these values, and parseFile checks them: a missing or mismatched format, or a
     * version below 1, gives BAD_FORMAT, and a version above VERSION gives NEWER_VERSION.
     */
    const val FORMAT = "fmd-rules"
    const val VERSION = 1
    /**
     * MAX_GROUPS bounds both the groupLogic length and a condition's group index (0..19), and
     * MAX_VARS bounds both localVars and each action's conditions array.
     */
    const val MAX_RULES = 500
    const val MAX_ACTIONS = 500
    const val MAX_GROUPS = 20
    const val MAX_VARS = 50
    const val MAX_NAME = 80
    const val MAX_TEXT = 4000

    /**
     * Reason codes carried by Issue, describing why a file, rule or action was refused.
     */
    enum class Code {
        NOT_JSON, BAD_FORMAT, NEWER_VERSION, NO_RULES, TOO_MANY_RULES,
        NOT_OBJECT, BAD_NAME, BAD_TRIGGER, TRIGGER_UNAVAILABLE,
        BAD_ACTIONS, TOO_MANY_ACTIONS, UNKNOWN_ACTION, ACTION_UNAVAILABLE,
        BAD_FIELD, OUT_OF_RANGE, TEXT_TOO_LONG, UNKNOWN_CONDITION,
        BAD_OPERATOR, BAD_LOGIC, BAD_STRUCTURE, BAD_VARIABLE, EMPTY_PROGRAM
    }

    /**
     * action is set only for problems inside one action, or to the planner's reported position for
     * BAD_STRUCTURE; detail carries the offending field name, value or count.
     */
    data class Issue(
        val code: Code,
        /** 0-based index, or -1 for file-level problems. */
        val rule: Int = -1,
        val action: Int = -1,
        val detail: String = ""
    )

    /**
     * rejected counts rules for which validateRule returned no RuleData; issues gathers the
     * entries from every rule in file order.
     */
    data class Result(val rules: List<RuleData>, val issues: List<Issue>,
                      val rejected: Int) {
        /**
         * A negative rule index appears only in parseFile's early returns, where no rule was
         * examined, so fatal means the whole file was refused.
         */
        val fatal: Boolean get() = issues.any { it.rule < 0 }
    }

    /** A parsed, validated rule. */
    data class RuleData(
        val name: String,
        val trigger: String,
        val triggerConfig: TriggerConfig = TriggerConfig(),
        val enabled: Boolean = true,
        val actions: List<GestureAction> = emptyList(),
        val localVars: List<Variable> = emptyList(),
        val options: RuleOptions = RuleOptions()
    )

    /** Edition availability closures. */
    class Edition(
        val actionAvailable: (ActionType) -> Boolean = { true },
        val triggerAvailable: (GestureType) -> Boolean = { true }
    )

    // Compact Gson for JSON trees, pretty Gson for exported files.
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * pretty is used only for the final string in export; gson builds trees, reads triggerConfig
     * and re-serialises actions for Converters.
     */
    private val pretty: Gson = GsonBuilder().disableHtmlEscaping()
        .setPrettyPrinting().create()
    /**
     * Actions are written and read through Converters rather than through Gson directly, so
     * exported and imported action JSON pass through the same conversion code.
     */
    private val conv = Converters()

    // ---- Export ----------------------------------------------------------

    fun export(rules: List<RuleData>, app: String, exportedAt: Long): String {
        // No validation happens on export; header fields come first, and then each rule as built
        // by ruleToJson.
        val root = JsonObject()
        root.addProperty("format", FORMAT)
        root.addProperty("version", VERSION)
        root.addProperty("app", app)
        root.addProperty("exportedAt", exportedAt)
        val arr = JsonArray()
        rules.forEach { arr.add(ruleToJson(it)) }
        root.add("rules", arr)
        return pretty.toJson(root)
    }

    /**
     * Fields equal to their defaults are left out (triggerConfig, empty localVars, options), and
     * on import validateRule restores those same defaults when they are absent; enabled is always
     * written.
     */
    fun ruleToJson(rule: RuleData): JsonObject {
        val obj = JsonObject()
        obj.addProperty("name", rule.name)
        obj.addProperty("trigger", rule.trigger)
        if (rule.triggerConfig != TriggerConfig())
            obj.add("triggerConfig", gson.toJsonTree(rule.triggerConfig))
        obj.addProperty("enabled", rule.enabled)
        // The string from Converters is parsed back into a tree so that actions nest as a JSON
        // array instead of an escaped string.
        obj.add("actions", JsonParser.parseString(conv.toActionsJson(rule.actions)))
        if (rule.localVars.isNotEmpty())
            obj.add("localVars", gson.toJsonTree(rule.localVars))
        if (rule.options != RuleOptions()) // defaults omitted
            obj.add("options", gson.toJsonTree(rule.options))
        return obj
    }

    // ---- Validation ------------------------------------------------------

    /** Parse + validate a whole exported file. Each rule is accepted or
     *  rejected as a whole; [planner] checks the action structure. */
    fun parseFile(json: String, edition: Edition,
                  planner: (IntArray) -> IntArray): Result {
        // Any parse exception, or a root that is not an object, becomes one file-level NOT_JSON
        // issue.
        val root: JsonElement? = try { JsonParser.parseString(json) } catch (_: Exception) { null }
        if (root == null || !root.isJsonObject)
            return Result(emptyList(), listOf(Issue(Code.NOT_JSON)), 0)
        val obj = root.asJsonObject
        if (str(obj, "format") != FORMAT)
            return Result(emptyList(), listOf(Issue(Code.BAD_FORMAT)), 0)
        // Only a JSON number counts, so "version": "1" or a missing version becomes 0 and is
        // refused as BAD_FORMAT.
        val version = obj.get("version")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt ?: 0
        if (version < 1) return Result(emptyList(), listOf(Issue(Code.BAD_FORMAT)), 0)
        if (version > VERSION)
            return Result(emptyList(), listOf(Issue(Code.NEWER_VERSION, detail = version.toString())), 0)
        // A missing or non-array "rules" gives the same NO_RULES as an empty array.
        val rulesArr = obj.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return Result(emptyList(), listOf(Issue(Code.NO_RULES)), 0)
        if (rulesArr.size() == 0) return Result(emptyList(), listOf(Issue(Code.NO_RULES)), 0)
        // More than 500 rules refuses the whole file instead of taking the first 500; detail holds
        // the actual count.
        if (rulesArr.size() > MAX_RULES)
            return Result(emptyList(),
                listOf(Issue(Code.TOO_MANY_RULES, detail = rulesArr.size().toString())), 0)

        val accepted = mutableListOf<RuleData>()
        val issues = mutableListOf<Issue>()
        var rejected = 0
        // Rules are independent: with three rules where the second has an unknown action, the
        // result holds two rules, rejected is 1, and the second rule's issues carry rule = 1.
        rulesArr.forEachIndexed { index, el ->
            val (rule, ruleIssues) = validateRule(el, index, edition, planner)
            issues += ruleIssues
            if (rule != null) accepted += rule else rejected++
        }
        return Result(accepted, issues, rejected)
    }

    /** Parse + validate exactly one rule from free text. */
    fun parseSingle(text: String, edition: Edition,
                    planner: (IntArray) -> IntArray): Pair<RuleData?, List<Issue>> {
        // Strips a surrounding Markdown code fence, then the span from the first '{' to the last
        // '}' is used, so prose before or after the object is ignored.
        val cleaned = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val begin = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        // end <= begin covers both a missing closing brace and a '}' that appears before the first
        // '{'.
        if (begin < 0 || end <= begin)
            return null to listOf(Issue(Code.NOT_JSON))
        val root = try {
            JsonParser.parseString(cleaned.substring(begin, end + 1))
        } catch (_: Exception) { return null to listOf(Issue(Code.NOT_JSON)) }
        if (!root.isJsonObject) return null to listOf(Issue(Code.NOT_JSON))
        // Accept a bare rule, or {"rule": {...}}.
        val ruleEl: JsonElement = if (root.asJsonObject.has("rule") &&
            root.asJsonObject.get("rule").isJsonObject) root.asJsonObject.get("rule")
        else root
        // Index 0 is passed, so every issue from free text reports rule 0.
        return validateRule(ruleEl, 0, edition, planner)
    }

    /** Validate one rule object. Returns (rule?, issues). */
    fun validateRule(el: JsonElement, index: Int, edition: Edition,
                     planner: (IntArray) -> IntArray):
            Pair<RuleData?, List<Issue>> {
        // Checks keep going after a failure so that every problem in the rule is reported; only a
        // non-object element stops early.
        val issues = mutableListOf<Issue>()
        if (!el.isJsonObject) return null to listOf(Issue(Code.NOT_OBJECT, index))
        val obj = el.asJsonObject

        // A missing or non-string name becomes "" and fails; the length check runs after trimming,
        // and detail keeps at most 20 characters.
        val name = str(obj, "name")?.trim() ?: ""
        if (name.isEmpty() || name.length > MAX_NAME)
            issues += Issue(Code.BAD_NAME, index, detail = name.take(20))

        val trigger = str(obj, "trigger")?.trim() ?: ""
        triggerOk(trigger, edition)?.let { code ->
            issues += Issue(code, index, detail = trigger)
        }

        // A non-object triggerConfig, or one Gson cannot map, is reported as BAD_FIELD and
        // replaced by the default, which then passes the range check; the rule is still refused
        // because of the BAD_FIELD.
        val triggerConfig = obj.get("triggerConfig")?.let { tc ->
            if (!tc.isJsonObject) {
                issues += Issue(Code.BAD_FIELD, index, detail = "triggerConfig")
                null
            } else {
                try {
                    gson.fromJson(tc, TriggerConfig::class.java)
                } catch (_: Exception) {
                    issues += Issue(Code.BAD_FIELD, index, detail = "triggerConfig")
                    null
                }
            }
        } ?: TriggerConfig()
        // Only the first out-of-range field in checkTriggerConfig's order is reported.
        checkTriggerConfig(triggerConfig)?.let { field ->
            issues += Issue(Code.OUT_OF_RANGE, index, detail = field)
        }

        // Only a JSON boolean counts, so "enabled": "false" leaves the rule enabled.
        val enabled = obj.get("enabled")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean ?: true

        // Actions — an unknown action rejects the rule.
        val actionsEl = obj.get("actions")
        val actions = mutableListOf<GestureAction>()
        // Missing or non-array actions give BAD_ACTIONS; an oversized array is reported once, and
        // none of its actions is examined.
        if (actionsEl == null || !actionsEl.isJsonArray) {
            issues += Issue(Code.BAD_ACTIONS, index)
        } else {
            val arr = actionsEl.asJsonArray
            if (arr.size() > MAX_ACTIONS) {
                issues += Issue(Code.TOO_MANY_ACTIONS, index, detail = arr.size().toString())
            } else {
                // Each action reports through the lambda with both rule and action index; only
                // actions that raised no issue are added.
                arr.forEachIndexed { ai, ae ->
                    validateAction(ae, ai, edition) { code, act, detail ->
                        issues += Issue(code, index, act, detail)
                    }?.let { actions += it }
                }
            }
        }

        // The action structure must be accepted by the planner before
        // anything is saved.
        if (issues.isEmpty()) {
            // The planner runs only when no issue exists yet, so actions is complete and in JSON
            // order. A first element of 0 means the structure was accepted. Otherwise the first
            // element goes to detail and the second to the action index, and an empty array
            // reports -1 for both.
            val planned = planner(LogicEngine.kinds(actions))
            if (planned.isEmpty() || planned[0] != 0) {
                val depth = planned.getOrElse(0) { -1 }
                val badAt = planned.getOrElse(1) { -1 }
                issues += Issue(Code.BAD_STRUCTURE, index, action = badAt,
                    detail = depth.toString())
            }
        }

        // Local variables.
        val localVars = mutableListOf<Variable>()
        // Local variables are read after the planner check, yet any problem here still refuses the
        // rule. A non-array or more than 50 entries gives one BAD_VARIABLE.
        obj.get("localVars")?.let { vv ->
            if (!vv.isJsonArray || vv.asJsonArray.size() > MAX_VARS) {
                issues += Issue(Code.BAD_VARIABLE, index)
            } else vv.asJsonArray.forEach { ve ->
                val vo = if (ve.isJsonObject) ve.asJsonObject else null
                // A non-object entry yields name "", which fails validName; an unknown or missing
                // type falls back to TEXT.
                val vname = vo?.let { str(it, "name") } ?: ""
                val vtype = vo?.let { str(it, "type") }?.let { t ->
                    VarType.entries.find { it.name == t } ?: VarType.TEXT
                } ?: VarType.TEXT
                // Any primitive value is read as a string, so 5 becomes "5".
                val vdefault = vo?.get("value")?.takeIf { it.isJsonPrimitive }
                    ?.asString ?: ""
                // Duplicates are found against entries already accepted, so a second "count" is
                // reported with detail "count" while the first is kept.
                if (!Variable.validName(vname) || localVars.any { it.name == vname }
                    || vdefault.length > MAX_TEXT) {
                    issues += Issue(Code.BAD_VARIABLE, index, detail = vname)
                } else {
                    // When coerce returns null, the stored default is "".
                    localVars += Variable(vname, vtype,
                        Variable.coerce(vtype, vdefault) ?: "")
                }
            }
        }

        // Only literal JSON true turns either option on; any other value, or a non-object
        // "options", leaves the defaults.
        val options = obj.get("options")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.let {
                RuleOptions(
                    it.get("allowShell")?.takeIf { x ->
                        x.isJsonPrimitive && x.asJsonPrimitive.isBoolean }?.asBoolean ?: false,
                    it.get("allowAutoReply")?.takeIf { x ->
                        x.isJsonPrimitive && x.asJsonPrimitive.isBoolean }?.asBoolean ?: false)
            } ?: RuleOptions()

        // On success the returned issue list is empty.
        if (issues.isNotEmpty()) return null to issues
        return RuleData(name, trigger, triggerConfig, enabled, actions, localVars, options) to issues
    }

    /**
     * A string that VolumeSequence.parse accepts is taken before the GestureType lookup and
     * without the edition check. An unknown name gives BAD_TRIGGER, and a known trigger the
     * edition closure refuses gives TRIGGER_UNAVAILABLE.
     */
    private fun triggerOk(trigger: String, edition: Edition): Code? {
        if (VolumeSequence.parse(trigger) != null) return null // a parsed volume sequence is accepted
        val gt = GestureType.fromName(trigger) ?: return Code.BAD_TRIGGER
        if (gt == GestureType.VOLUME_SEQUENCE) return Code.BAD_TRIGGER // bare name without a sequence
        if (!edition.triggerAvailable(gt)) return Code.TRIGGER_UNAVAILABLE
        return null
    }

    /** Returns offending field name, or null when the config is within range. */
    private fun checkTriggerConfig(c: TriggerConfig): String? {
        // Null fields are skipped, and the first failing field in this order is returned.
        if (c.level != null && c.level !in 0..100) return "level"
        if (c.direction != null && c.direction !in setOf("BELOW", "ABOVE")) return "direction"
        if (c.source != null && c.source !in setOf("ANY", "WIRED", "WIRELESS")) return "source"
        if (c.match != null && c.match !in setOf("CONTAINS", "REGEX")) return "match"
        if (c.time != null && TimeMath.parseHm(c.time) == null) return "time"
        // days must fit in seven bits (0..127); 10080 is the number of minutes in seven days.
        if (c.days != null && c.days !in 0..127) return "days"
        if (c.minutes != null && c.minutes !in 1..10080) return "minutes"
        // Only the digit shape is checked here, not whether the month and day values are valid.
        if (c.date != null && !Pattern.matches("^\\d{4}-\\d{2}-\\d{2}$", c.date)) return "date"
        if (c.sun != null && c.sun !in setOf("SUNRISE", "SUNSET")) return "sun"
        if (c.offsetMin != null && c.offsetMin !in -720..720) return "offsetMin"
        if (c.lat != null && (c.lat < -90 || c.lat > 90)) return "lat"
        if (c.lon != null && (c.lon < -180 || c.lon > 180)) return "lon"
        if (c.radiusM != null && c.radiusM !in 50..100000) return "radiusM"
        // Every free-text field reports the same detail "text", so the message does not name which
        // field was too long.
        if (c.ssid != null && c.ssid.length > MAX_TEXT) return "text"
        if (c.btAddress != null && c.btAddress.length > MAX_TEXT) return "text"
        if (c.btName != null && c.btName.length > MAX_TEXT) return "text"
        if (c.number != null && c.number.length > MAX_TEXT) return "text"
        if (c.contactName != null && c.contactName.length > MAX_TEXT) return "text"
        if (c.app != null && c.app.length > MAX_TEXT) return "text"
        if (c.appLabel != null && c.appLabel.length > MAX_TEXT) return "text"
        if (c.text != null && c.text.length > MAX_TEXT) return "text"
        if (c.placeName != null && c.placeName.length > MAX_TEXT) return "text"
        return null
    }

    /** Validate one action. Returns the parsed action or null (issue added
     *  through [report]). */
    private fun validateAction(el: JsonElement, ai: Int, edition: Edition,
                               report: (Code, Int, String) -> Unit): GestureAction? {
        // Non-object, unknown type and edition refusal return at once; every later check goes
        // through fail and keeps going, so all problems in the action are reported.
        if (!el.isJsonObject) {
            report(Code.BAD_FIELD, ai, "action"); return null
        }
        val obj = el.asJsonObject
        val typeStr = str(obj, "type")
        val type = ActionType.fromName(typeStr)
        if (type == null) {
            report(Code.UNKNOWN_ACTION, ai, typeStr ?: "")
            return null
        }
        if (!edition.actionAvailable(type)) {
            report(Code.ACTION_UNAVAILABLE, ai, type.name)
            return null
        }
        var bad = false
        // Any fail marks the action as bad, and it is dropped at the end.
        fun fail(code: Code, detail: String) { bad = true; report(code, ai, detail) }

        // Field types + lengths.
        for (key in listOf("param", "displayLabel", "mode", "target", "extra", "logic")) {
            val f = obj.get(key) ?: continue
            if (f.isJsonNull) continue
            if (!f.isJsonPrimitive || !f.asJsonPrimitive.isString) fail(Code.BAD_FIELD, key)
            else if (f.asString.length > MAX_TEXT) fail(Code.TEXT_TOO_LONG, key)
        }
        // Accepts only whole JSON numbers: 2.5 is reported as BAD_FIELD, while 3.0 becomes 3. A
        // null return lets the range checks below skip the field.
        fun num(key: String): Long? {
            val f = obj.get(key) ?: return null
            if (f.isJsonNull) return null
            if (!f.isJsonPrimitive || !f.asJsonPrimitive.isNumber) {
                fail(Code.BAD_FIELD, key); return null
            }
            val d = f.asDouble
            if (d != Math.floor(d)) { fail(Code.BAD_FIELD, key); return null }
            return d.toLong()
        }
        num("delayMs")?.let { if (it !in 0..5000) fail(Code.OUT_OF_RANGE, "delayMs") }
        // timeoutMs may be at most 3,600,000 ms, which is one hour.
        num("timeoutMs")?.let { if (it !in 0..3_600_000) fail(Code.OUT_OF_RANGE, "timeoutMs") }
        // value is range-checked only for types listed in valueRanges; for example SYS_BRIGHTNESS
        // with value 150 gives OUT_OF_RANGE, and other types accept any whole number.
        num("value")?.let { v ->
            valueRanges[type]?.let { if (v < it.first || v > it.last) fail(Code.OUT_OF_RANGE, "value") }
        }
        // Each element that ConditionLogic.parse rejects adds its own BAD_LOGIC, so one action can
        // report several.
        obj.get("groupLogic")?.let { gl ->
            if (gl.isJsonNull) null
            else if (!gl.isJsonArray || gl.asJsonArray.size() > MAX_GROUPS) fail(Code.BAD_LOGIC, "groupLogic")
            else gl.asJsonArray.forEach {
                if (!it.isJsonPrimitive || ConditionLogic.parse(it.asString) == null)
                    fail(Code.BAD_LOGIC, "groupLogic")
            }
        }
        // A non-string logic was already reported above, and str returns null for it, so it is not
        // reported twice.
        str(obj, "logic")?.let { if (ConditionLogic.parse(it) == null) fail(Code.BAD_LOGIC, "logic") }

        // Conditions — unknown or unsupported types reject the action.
        obj.get("conditions")?.let { cv ->
            if (cv.isJsonNull) null
            else if (!cv.isJsonArray || cv.asJsonArray.size() > MAX_VARS)
                // The conditions array shares MAX_VARS as its size limit.
                fail(Code.BAD_FIELD, "conditions")
            else cv.asJsonArray.forEach { co ->
                val cobj = if (co.isJsonObject) co.asJsonObject else null
                // ct is null when type is missing, not a string or not known; UNSUPPORTED is
                // refused in the same way, with the raw type string or "" as detail.
                val ct = cobj?.let { ConditionType.fromName(str(it, "type")) }
                if (cobj == null || ct == null || ct == ConditionType.UNSUPPORTED) {
                    fail(Code.UNKNOWN_CONDITION, cobj?.let { str(it, "type") } ?: "")
                } else {
                    // A group that cannot be read as a whole number rejects the action as
                    // BAD_FIELD instead of aborting validation of the whole file.
                    val group = try {
                        // A non-primitive group counts as 0; a string such as "x" throws from
                        // asInt and is caught, so the action is refused instead of the whole file.
                        cobj.get("group")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                    } catch (_: NumberFormatException) { fail(Code.BAD_FIELD, "group"); 0 }
                    if (group < 0 || group >= MAX_GROUPS) fail(Code.OUT_OF_RANGE, "group")
                    if (ct == ConditionType.VARIABLE) {
                        // For VARIABLE conditions, op must be a JSON number that CompareOp.of
                        // accepts, and param must name something non-blank.
                        val op = cobj.get("op")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
                        if (CompareOp.of(op) == null) fail(Code.BAD_OPERATOR, op?.toString() ?: "")
                        if (str(cobj, "param").isNullOrBlank()) fail(Code.BAD_VARIABLE, "param")
                    }
                    // inRange is called with 0 only to test whether param can be read; null means
                    // it could not be.
                    if (ct == ConditionType.TIME_RANGE &&
                        TimeMath.inRange(0, str(cobj, "param")) == null)
                        fail(Code.BAD_FIELD, "TIME_RANGE")
                    // param and value are length-checked whenever they are primitives, whatever
                    // the condition type.
                    for (k in listOf("param", "value")) {
                        val f = cobj.get(k) ?: continue
                        if (f.isJsonPrimitive) {
                            if (f.asString.length > MAX_TEXT) fail(Code.TEXT_TOO_LONG, k)
                        }
                    }
                }
            }
        }
        // Buttons.
        obj.get("buttons")?.let { bv ->
            if (bv.isJsonNull) null
            else if (!bv.isJsonArray || bv.asJsonArray.size() > 3) fail(Code.OUT_OF_RANGE, "buttons")
        }
        // Variable names.
        if (type in listOf(ActionType.VAR_SET, ActionType.VAR_INC, ActionType.VAR_DEC,
                ActionType.VAR_APPEND, ActionType.VAR_CLEAR)) {
            // These variable actions must name a valid variable in param; a missing param is
            // checked as "".
            val p = str(obj, "param")
            if (!Variable.validName(p ?: "")) fail(Code.BAD_VARIABLE, p ?: "")
        }

        // Once every check passes, the original object is wrapped in a one-element array and read
        // by Converters, so the action returned is exactly what fromActionsJson builds.
        if (bad) return null
        // Parse through Converters.
        return conv.fromActionsJson("[${gson.toJson(obj)}]").firstOrNull()
    }

    /**
     * Only JSON strings count: a number, boolean, null or object gives null, so "name": 5 reads as
     * missing.
     */
    private fun str(obj: JsonObject, key: String): String? {
        val f = obj.get(key) ?: return null
        return if (f.isJsonPrimitive && f.asJsonPrimitive.isString) f.asString else null
    }

    /**
     * Bounds are inclusive, and types not listed here have no value limit.
     */
    private val valueRanges: Map<ActionType, IntRange> = mapOf(
        ActionType.LOGIC_REPEAT to 0..1000,
        ActionType.LOGIC_REPEAT_WHILE to 1..10000,
        ActionType.SYS_BRIGHTNESS to 0..100,
        ActionType.SOUND_VOLUME to 0..100,
        ActionType.UI_SWIPE to 50..5000,
        ActionType.NOTIF_SHOW to 1..99,
        ActionType.NOTIF_CLEAR to 0..99
    )
}
