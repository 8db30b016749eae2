/*
 * Decides whether device conditions hold and turns the results into UI text. Conditions on device
 * state are batched into a single FmdCore call over one DeviceStateMonitor snapshot, while
 * charging, time-range and variable conditions are judged one by one in Kotlin. checkAll merges
 * both kinds back into the input order. evaluate passes each condition's 0/1/2 hit value and group
 * index to FmdCore's group logic. All text is built lazily as (Context) -> String, so labels
 * resolve only when shown. Set scope and trigger before checking variable conditions; the
 * foreground package lives in the process-wide DeviceStateMonitor.
 */
package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.Templates
import com.privarix.app.engine.TimeMath
import com.privarix.app.engine.VarScope
import com.privarix.app.engine.VariableStore
import java.util.TimeZone
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic

/**
 * 设备状态判断入口。
 *
 * 判定的**核心**在 Rust（[FmdCore]）：本类的工作只剩两件——把 Android 状态**采集**成数组，以及把 Rust 返回的命中位 + 状态码**渲染**成 UI 文案。
 * 充电、时段、变量这类条件只走 Kotlin。
 *
 * 形态状态由 [DeviceStateMonitor] 读取。
 */
class ConditionEvaluator(private val context: Context) {

    /** 当前执行现场；变量条件读取变量时优先查这里。 */
    var scope: VarScope? = null

    /** 当前事件的触发值；传给魔法值解析。 */
    var trigger: Map<String, String> = emptyMap()
    /**
     * 当前前台应用包名。
     *
     * 委托给 [DeviceStateMonitor]：前台应用由进程级单例维护。
     */
    var foregroundPackage: String?
        get() = DeviceStateMonitor.foregroundPackage
        set(value) { DeviceStateMonitor.foregroundPackage = value }

    /** 把 Rust 的判定结果组装成一条 [ConditionCheck]（文案生成仍在 Kotlin）。 */
    private fun build(condition: DeviceCondition, state: Int, states: IntArray, fg: String?): ConditionCheck {
        // Unlike checkKotlinRes, the native state is used as met directly (1 is met). required
        // only chooses between the plain and the negated label here.
        val label = conditionLabel(condition)
        val current = currentText(condition, states, fg)
        // A state of 2 means the condition could not be decided. It counts as not met, is flagged
        // unknown, and its current text is wrapped in the "blocked" wording.
        if (state == 2) return ConditionCheck(condition, label, met = false, current = txt(R.string.cond_unknown_blocked, current), unknown = true)
        val baseLabel = if (condition.required) label else txt(R.string.cond_not, label)
        return ConditionCheck(condition, baseLabel, met = state == 1, current = current)
    }

    /** 走 Rust 的纯设备条件：一次 JNI 调用判完整批。 */
    private fun checkDevice(list: List<DeviceCondition>): List<ConditionCheck> {
        // The monitor is started before the snapshot is taken, so the snapshot has readings to
        // copy.
        DeviceStateMonitor.ensureStarted(context)
        // The same snapshot feeds both the native decision and currentText, so the text shown
        // matches what was judged.
        val states = DeviceStateMonitor.snapshot()
        val fg = DeviceStateMonitor.foregroundPackage
        // types, required and foregroundMatches are parallel arrays: index i always describes
        // list[i].
        val types = IntArray(list.size) { list[it].type.code }
        val required = BooleanArray(list.size) { list[it].required }
        // The value is -1 when it does not apply or cannot be known, 1 on a match and 0 on a
        // mismatch. For example, param " com.a " is trimmed, and with fg "com.a" the value is 1.
        val foregroundMatches = IntArray(list.size) { i ->
            val pkg = list[i].param.trim()
            when {
                list[i].type == ConditionType.FOREGROUND_APP ->
                    if (pkg.isEmpty() || fg == null) -1 else if (fg == pkg) 1 else 0
                else -> -1
            }
        }
        // raw[i] is the 0/1/2 state for list[i]; build maps each one back to its own condition.
        val raw = FmdCore.evalConditions(types, required, foregroundMatches, states)
        return list.mapIndexed { i, c -> build(c, raw[i], states, fg) }
    }

    /** Kotlin 侧求值：充电、时段、变量。 */
    private fun checkKotlin(condition: DeviceCondition): ConditionCheck {
        val label = conditionLabel(condition)                  // 描述该条件本身
        // A condition that is not required is labelled as its negation.
        val baseLabel = if (condition.required) label else txt(R.string.cond_not, label)
        return when (condition.type) {
            ConditionType.CHARGING -> {
                val charging = MagicValues.charging(context)
                // A null charging reading becomes state 2 (unknown), not "not charging".
                val state = when (charging) { null -> 2; true -> 1; false -> 0 }
                val current = when (charging) {
                    null -> txt(R.string.state_read_failed)
                    true -> txt(R.string.state_charging)
                    false -> txt(R.string.state_not_charging)
                }
                checkKotlinRes(condition, label, baseLabel, state, current)
            }
            ConditionType.TIME_RANGE -> {
                val now = System.currentTimeMillis()
                val tz = TimeZone.getDefault()
                // The minute of the day is taken in the device's default time zone. A null from
                // inRange is treated as unknown.
                val minute = TimeMath.minuteOfDay(now, tz)
                val met = TimeMath.inRange(minute, condition.param)
                val state = when (met) { null -> 2; true -> 1; false -> 0 }
                checkKotlinRes(condition, label, baseLabel, state, txt(R.string.cond_time_now, TimeMath.formatHm(minute)))
            }
            ConditionType.VARIABLE -> {
                // The resolver is built from the current scope and trigger, so both must already
                // be set for this event.
                val resolver = MagicValues.resolver(context, this.scope, trigger)
                val name = condition.param.trim()
                // A missing op becomes -1, which matches neither empty-check operator.
                val op = condition.op ?: -1
                // 带占位符时整体走模板解析；否则按变量名先查执行现场、再查变量库，最后落到魔法值。
                val current = when {
                    // Any '{' makes the whole param a template, and it is rendered rather than
                    // looked up as a name.
                    name.contains('{') -> Templates.render(name, resolver)
                    else -> (this.scope?.get(name) ?: VariableStore.get(name))?.value
                        ?: MagicValues.get(context, name, trigger)
                }
                // 判空类操作符（11、12）：读不到值时按空串比较。
                val isEmptyOp = op == 11 || op == 12
                // For the empty-check ops, a missing value compares as "". For example, op 11 on
                // an absent variable goes on to compareValues with "". Other ops get null and end
                // as unknown.
                val actual = current ?: if (isEmptyOp) "" else null
                if (actual == null) {
                    // A variable that cannot be found yields state 2, so the condition is reported
                    // as unknown and blocking.
                    checkKotlinRes(condition, label, baseLabel, 2, txt(R.string.cond_var_missing, name))
                }
                else {
                    // The expected value is template-rendered with the same resolver; a null value
                    // becomes "".
                    val expectedResult = Templates.render(condition.value ?: "", resolver)
                    // The Int result of compareValues is passed on directly as the 0/1/2 state.
                    val met = FmdCore.compareValues(op, actual, expectedResult)
                    // Only the first 80 characters of the actual value are shown.
                    checkKotlinRes(condition, label, baseLabel, met, txt(R.string.cond_var_current, actual.take(80)))
                }
            }
            else -> checkKotlinRes(condition, label, baseLabel, state = 2, current = txt(R.string.cond_unsupported_current))
        }
    }

    /** Kotlin 侧结果统一走这里组装。 */
    private fun checkKotlinRes(
        condition: DeviceCondition,
        label: (Context) -> String,
        baseLabel: (Context) -> String,
        state: Int,
        current: (Context) -> String,
    ): ConditionCheck {
        // Unknown always counts as not met, whether the condition is required or not.
        if (state == 2) return ConditionCheck(condition, label, met = false, current = txt(R.string.cond_unknown_blocked, current), unknown = true)
        // met is true when the raw state agrees with required. For example, state 0 with required
        // false gives met true, because the condition asks for the state to be absent.
        val met = (state == 1) == condition.required
        return ConditionCheck(condition, baseLabel, met, current)
    }

    /**
     * 当前状态描述。仍按 [ConditionType] 穷举：这是 UI 文案层，不是判定层，给新类型补文案是必须显式做的事。
     *
     * [states] 是 Rust 判定用的同一份快照，这里只挑用得上的位；[fg] 用于前台应用的当前值展示。
     */
    private fun currentText(
        condition: DeviceCondition,
        states: IntArray,
        fg: String?,
    ): (Context) -> String {
        // Snapshot slots read here are 0 screen lock, 1 secure keyguard, 2 device lock, 3 screen
        // power and 5 posture. The when has no else, so a new ConditionType fails to compile until
        // it gets text.
        return when (condition.type) {
            ConditionType.SCREEN_LOCKED, ConditionType.SCREEN_UNLOCKED, ConditionType.KEYGUARD_DISMISSED ->
                tri(states[0], R.string.state_screen_locked, R.string.state_screen_unlocked)
            ConditionType.KEYGUARD_SECURE ->
                tri(states[1], R.string.state_secure_set, R.string.state_secure_none)
            ConditionType.DEVICE_LOCKED ->
                tri(states[2], R.string.state_device_locked, R.string.state_device_unlocked)
            ConditionType.SCREEN_ON, ConditionType.SCREEN_OFF ->
                tri(states[3], R.string.state_screen_on, R.string.state_screen_off)
            ConditionType.PHONE_OPEN, ConditionType.FOLD_OPEN_FLAT, ConditionType.PHONE_CLOSED,
            ConditionType.FOLD_CLOSED, ConditionType.FOLD_HALF_OPEN ->
                // 当前形态 + 它的**依据**一起给出。
                DeviceStateMonitor.foldReading().let { r ->
                    txt(R.string.fold_current, txt(r.state.labelRes), r.source, r.detail)
                }
            ConditionType.ORIENTATION_PORTRAIT, ConditionType.ORIENTATION_UPSIDE_DOWN,
            ConditionType.ORIENTATION_LANDSCAPE_LEFT, ConditionType.ORIENTATION_LANDSCAPE_RIGHT,
            ConditionType.ORIENTATION_LANDSCAPE, ConditionType.ORIENTATION_FLAT_FACE_UP,
            ConditionType.ORIENTATION_FLAT_FACE_DOWN -> {
                // 求值用的是 Rust 在同一份快照上判定的结果；这里只把它**渲染**成可读文本，不再二次判定。
                val p = Posture.of(states[5])
                // An unknown posture shows the raw gravity text instead of a posture name.
                if (p == Posture.UNKNOWN) ({ c: Context -> L10n.str(c, R.string.posture_unknown_detail, DeviceStateMonitor.gravityText(c)) })
                else txt(p.labelRes)
            }
            ConditionType.FOREGROUND_APP ->
                when {
                    // A blank param is checked first, so "none selected" wins even when fg is also
                    // null.
                    condition.param.isBlank() -> txt(R.string.fg_none_selected)
                    fg == null -> txt(R.string.fg_unknown)
                    else -> txt(R.string.fg_current, fg)
                }
            // Kotlin 侧型（充电/时段/变量）由 checkKotlin 自行渲染，永远到不了这里。
            ConditionType.CHARGING, ConditionType.TIME_RANGE, ConditionType.VARIABLE,
            ConditionType.UNSUPPORTED -> txt(R.string.cond_unsupported_current)
        }
    }

    /** 三态读数：1 取 [yes]，0 取 [no]，其他为读取失败。 */
    private fun tri(state: Int, yes: Int, no: Int): (Context) -> String {
        // Every value other than 0 or 1, including 2, renders as a read failure.
        val res = when (state) { 1 -> yes; 0 -> no; else -> R.string.state_read_failed }
        return txt(res)
    }

    /**
     * A single check goes through a one-item batch, so it takes the same path as checkAll.
     */
    fun check(condition: DeviceCondition): ConditionCheck = checkAll(listOf(condition)).first()

    /**
     * 批量求值：设备条件取一次 [DeviceStateMonitor.snapshot]，整批交给 [FmdCore.evalConditions]；
     * Kotlin 侧型（充电/时段/变量）逐条走 [checkKotlin]。结果保持原顺序。
     */
    fun checkAll(list: List<DeviceCondition>): List<ConditionCheck> {
        // An empty list returns at once, with no snapshot and no native call.
        if (list.isEmpty()) return emptyList()
        // 混合表保持原顺序；device 条件仍能整批穿一次 JNI，不能因为表里有充电就全表降级。
        val hasKotlinSide = list.any { it.type.kotlinSide }
        if (hasKotlinSide) {
            val deviceOnly = ArrayList<DeviceCondition>()
            for (c in list) if (!c.type.kotlinSide) deviceOnly.add(c)
            // The native call is skipped entirely when every condition is Kotlin-side.
            val deviceChecks = if (deviceOnly.isNotEmpty()) checkDevice(deviceOnly) else emptyList()
            val out = ArrayList<ConditionCheck>(list.size)
            var di = 0
            for (c in list) {
                // di walks deviceChecks in the same relative order that deviceOnly was filled. For
                // example, [CHARGING, SCREEN_ON, TIME_RANGE, SCREEN_OFF] takes deviceChecks[0] and
                // then deviceChecks[1] for the two screen items.
                out.add(if (c.type.kotlinSide) checkKotlin(c) else deviceChecks[di++])
            }
            return out
        }
        // With no Kotlin-side conditions, the whole list goes to the native batch unchanged.
        return checkDevice(list)
    }

    /**
     * 一条复合触发的全部条件在这一刻**同时**成立不成立。
     *
     * 把每条条件的命中位喂给 Rust [FmdCore.evalLogic]，由它按 `group` 落进组、组内按组的逻辑字求与或、再按根组的逻辑字把各组折回。
     * Kotlin 这里只做采集（每条 `group` 取哪一位）和渲染（各组与整体成不成立），**不实现拆组**。
     */
    fun evaluate(spec: ConditionSpec): LogicEvaluation {
        // 空条件表：整体成立，各组也都成立
        if (spec.conditions.isEmpty()) {
            // Every group listed in groupLogic counts as met, so groupMet keeps the same length
            // as groupLogic.
            return LogicEvaluation(spec, emptyList(), groupMet = List(spec.groupLogic.size) { true }, met = true)
        }
        // checks[i] corresponds to spec.conditions[i], since checkAll keeps the input order.
        val checks = checkAll(spec.conditions)
        val conditionMet = IntArray(checks.size) {
            // 无法读取时**不能当未命中**：当成未命中会把一条"不可求"变成"确定的否"。
            // 给 2，交给 Rust 端按不可求处理。
            if (checks[it].unknown) 2 else if (checks[it].met) 1 else 0
        }
        val groupOf = IntArray(spec.conditions.size) { spec.conditions[it].group }
        // A group with null logic is sent as -1.
        val groupLogic = IntArray(spec.groupLogic.size) { spec.groupLogic[it]?.code ?: -1 }
        // p[0] is the overall result and p[1 + i] is the result for group i. A null top logic is
        // sent as -1.
        val p = FmdCore.evalLogic(conditionMet, groupOf, groupLogic, spec.top?.code ?: -1)
        val n = spec.groupLogic.size
        // groups has exactly one entry per groupLogic slot, each read from p[1 + i].
        val groups = ArrayList<Boolean>(n).apply { for (i in 0 until n) add(p[1 + i] == 1) }
        return LogicEvaluation(spec, checks, groups, p[0] == 1)
    }

    /**
     * An unknown result reads as false here, because its met is always false.
     */
    fun matches(condition: DeviceCondition): Boolean = check(condition).met

    /** 有需要重力读数的条件时，先等一份新的重力读数，这样判定看的是"现在"。 */
    suspend fun refresh(list: List<DeviceCondition>) {
        // The monitor is started even when no fresh gravity is needed.
        DeviceStateMonitor.ensureStarted(context)
        // Only gravity-dependent conditions make refresh suspend. Await it before checkAll so
        // their snapshot is current.
        val needsPosture = list.any { it.type.needsGravity }
        if (needsPosture) DeviceStateMonitor.awaitFreshGravity()
    }

    /**
     * Starting is delegated to the process-wide monitor, so repeated calls share one listener.
     */
    fun start() = DeviceStateMonitor.ensureStarted(context)

    fun stop() { /* 形态监听是进程级的，判一次条件不得把它拔掉 */ }
}

/** Localized label of a single condition, without its required/negated marker. */
fun conditionLabel(cond: DeviceCondition): (Context) -> String =
    when {
        // A foreground-app condition with a package adds the package to its label; a blank param
        // shows the bare type label.
        cond.type == ConditionType.FOREGROUND_APP && cond.param.isNotBlank() ->
            txt(R.string.label_with_value, txt(cond.type.labelRes), cond.param)
        cond.type == ConditionType.VARIABLE -> { c ->
            val op = CompareOp.of(cond.op)
            val opLabel = L10n.str(c, op?.labelRes ?: R.string.op_unknown)
            // Operators that need no value omit the value from the label.
            if (op != null && !op.needsValue) {
                L10n.str(c, R.string.cond_var_label_novalue, cond.param, opLabel)
            } else {
                L10n.str(c, R.string.cond_var_label, cond.param, opLabel, cond.value ?: "")
            }
        }
        // A time range shows its raw param next to the type label.
        cond.type == ConditionType.TIME_RANGE ->
            txt(R.string.label_with_value, txt(cond.type.labelRes), cond.param)
        else -> txt(cond.type.labelRes)
    }

/**
 * Human-readable summary of all condition groups. When [checks] is given, each
 * condition is marked as met, not met or unknown by its index.
 */
fun conditionSummary(
    spec: ConditionSpec,
    checks: List<ConditionCheck>? = null,
): (Context) -> String = { ctx ->
    val c = L10n.ctx(ctx)

    fun joiner(c: Context, logic: ConditionLogic?): String =
        c.getString(logic?.joinerRes ?: R.string.logic_joiner_unknown)

    val groups = spec.groupLogic.indices.mapNotNull { group ->
        val parts = spec.conditions.indices
            .filter { spec.conditions[it].group == group }
            .map { index ->
                val text = conditionText(spec.conditions[index])(c)
                // getOrNull leaves a condition unmarked when checks is shorter than the condition
                // list.
                val check = checks?.getOrNull(index)
                when {
                    check == null -> text
                    check.unknown -> c.getString(R.string.mark_unknown, text)
                    check.met -> c.getString(R.string.mark_met, text)
                    else -> c.getString(R.string.mark_not_met, text)
                }
            }
        // A group with no conditions is dropped, and each kept group is joined by its own logic's
        // joiner. Conditions whose group index is outside groupLogic appear in no group.
        if (parts.isEmpty()) null else parts.joinToString(joiner(c, spec.groupLogic[group]))
    }
    when {
        // no_conditions is shown only when every group turned out empty.
        groups.isEmpty() -> c.getString(R.string.no_conditions)
        // A single group is shown unwrapped; with several, each is wrapped and they are joined by
        // the top logic's joiner.
        groups.size == 1 -> groups[0]
        else -> groups.joinToString(joiner(c, spec.top)) {
            c.getString(R.string.logic_group_wrap, it)
        }
    }
}

// Conditions that are not required are shown negated.
private fun conditionText(cond: DeviceCondition): (Context) -> String =
    if (cond.required) conditionLabel(cond) else txt(R.string.cond_not, conditionLabel(cond))

/** Describes the logic of the non-empty groups: a single group's logic, or the logic between groups. */
fun logicDescription(spec: ConditionSpec): (Context) -> String {
    // Only groups that hold at least one condition are counted.
    val groups = spec.groupLogic.indices.filter { group ->
        spec.conditions.any { it.group == group }
    }
    return if (groups.size <= 1) {
        // With no non-empty group this falls back to group 0's logic. A missing slot gives the
        // unknown label.
        logicLabel(spec.groupLogic.getOrNull(groups.firstOrNull() ?: 0))
    } else {
        // With two or more non-empty groups, the text gives the top logic and the number of
        // groups.
        txt(R.string.logic_between_groups_desc, logicLabel(spec.top), groups.size)
    }
}

/**
 * A null logic maps to the unknown-logic label.
 */
fun logicLabel(logic: ConditionLogic?): (Context) -> String =
    txt(logic?.labelRes ?: R.string.logic_unknown)
