/*
 * Turns posture and fold changes into immediate rule dispatches, using a separate FmdCore instant
 * engine for each signal. onPosture and onFold map their no-state value to -1 and feed the engine.
 * postureTick and foldTick call back into the engine when it asks for a later check. Both paths
 * write into the shared out array and end in handle, which reschedules the tick and either
 * dispatches or records the event. start must run first, because feed and tick return early while
 * the engines are null.
 */
package com.privarix.app.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.input.InputPrefsListener

/**
 * 即时触发：设备姿态与折叠状态到位并驻留 dwell 后立即派发对应规则。
 *
 * 姿态与折叠各占一个独立的 Instant Engine 实例，各自持状态，由本对象自己派发。
 * 两个引擎共用同一个出参 LongArray，热路径零分配。
 *
 * 引擎只做「呈现 → 驻留 dwell → 发射 → 全局冷却 cooldown」。
 * 开关见即时触发设置页。
 */
object InstantTriggers {

    private const val TAG = "InstantTriggers"

    // 传给引擎的状态掩码：姿态 6 个（0..5），折叠 3 个（开/半开/合）。
    private const val POSTURE_MASK = (1 shl 6) - 1
    /**
     * Bit i set means state i is valid for that engine: 6 posture states give 0b111111 = 63, and 3
     * fold states give 0b111 = 7.
     */
    private const val FOLD_MASK = (1 shl 3) - 1

    /** 重力读数超过该时长（ms）未更新即视为过期，姿态按清场处理。 */
    private const val POSTURE_STALE_MS = 1000L

    private lateinit var app: Context
    private lateinit var prefs: InstantTriggerPrefs
    private var handler: Handler? = null

    private var posture: FmdCore.InstantEngine? = null   // 姿态：0..5
    private var fold: FmdCore.InstantEngine? = null      // 折叠：三种状态

    // 上次推送的有效状态；冷却事件据此取对应手势。
    private var lastPosture = -1
    /**
     * Only non-negative states are stored, so a clear (-1) keeps the previous value; handle uses
     * it to name the gesture that cooldown blocked.
     */
    private var lastFold = -1

    // 复用的出参：[0]=状态，[1]=下次 tick 时刻（<0 不排），[2]=事件类型。
    private val out = LongArray(3)

    // ----- 调试：设置页查询（单线程写，volatile 保可见性） -----
    @Volatile private var lastEvent: ((Context) -> String)? = null
    @Volatile private var lastEventAt: String = ""

    /** 即时引擎总开关；偏好变更时刷新。 */
    @Volatile private var enabled = true

    // ----- 入口 -----
    fun start(context: Context, handler: Handler) {
        this.app = context.applicationContext
        this.prefs = InstantTriggerPrefs(app)
        prefs.register(prefListener)
        this.handler = handler
        this.posture = FmdCore.newInstant()
        this.fold = FmdCore.newInstant()
        this.enabled = prefs.enabled
        Log.i(TAG, "started engine=${FmdCore.engine} enabled=$enabled")
    }

    // 开关键变更时回到 handler 线程应用。
    private val prefListener = InputPrefsListener(1)

    @JvmStatic
    fun onPrefChanged(sp: SharedPreferences, k: String?) {
        // Only the "enabled" key is acted on, and the work is posted so that applyEnabled runs on
        // the handler thread.
        if (k == "enabled") handler?.post { applyEnabled() }
    }

    /**
     * 总开关变更：刷新重力监听，撤销待执行的 tick，并重置两个引擎。
     */
    private fun applyEnabled() {
        val on = prefs.enabled
        // A repeated notification with an unchanged value returns here, so the engines are not
        // reset without need.
        if (on == enabled) return
        enabled = on
        DeviceStateMonitor.updateGravityListener()
        // Pending ticks are removed and both engines reset, so a dwell that started before the
        // switch cannot fire afterwards.
        handler?.removeCallbacks(postureTick)
        handler?.removeCallbacks(foldTick)
        posture?.reset()
        fold?.reset()
    }

    // ----- 喂数 -----

    /** 姿态变化入口：7 表示无有效姿态，按 -1 清场。 */
    fun onPosture(position: Int) {
        // Example: position 2 feeds state 2 and sets lastPosture = 2; position 7 feeds -1 and
        // leaves lastPosture unchanged.
        val state = if (position == 7) -1 else position
        if (state >= 0) lastPosture = state
        feed(posture, state, POSTURE_MASK, postureTick, ::postureGesture)
    }

    /** 折叠变化入口：3 表示无有效折叠态，按 -1 清场。 */
    fun onFold(state: Int) {
        val value = if (state == 3) -1 else state
        if (value >= 0) lastFold = value
        feed(fold, value, FOLD_MASK, foldTick, ::foldGesture)
    }

    // ----- 引擎驱动 -----

    private fun feed(
        engine: FmdCore.InstantEngine?,
        state: Int,
        mask: Int,
        tick: Runnable,
        gesture: (Int) -> GestureType?,
    ) {
        if (engine == null || !enabled) return
        val now = SystemClock.elapsedRealtime()
        engine.observe(state, now, prefs.dwellMs, prefs.cooldownMs, mask, out)
        // observe fills out with state, next tick time and event, and handle reads it at once,
        // before the next engine call overwrites it. The last valid state of the same engine is
        // passed on for cooldown reporting.
        handle(out, tick, gesture, if (engine === posture) lastPosture else lastFold)
    }

    // 到期驱动：postureTick/foldTick 为常量 Runnable，由 handle 按引擎给出的时刻重排。
    private val postureTick = Runnable {
        // 重力读数过期时按无姿态喂入，否则推进姿态引擎。
        if (DeviceStateMonitor.gravityAgeMs() > POSTURE_STALE_MS) onPosture(-1) else tickEngine(posture, ::postureGesture)
    }

    private val foldTick = Runnable { tickEngine(fold, ::foldGesture) }

    private fun tickEngine(engine: FmdCore.InstantEngine?, gesture: (Int) -> GestureType?) {
        if (engine == null || !enabled) return
        val mask = if (engine === posture) POSTURE_MASK else FOLD_MASK
        engine.tick(SystemClock.elapsedRealtime(), prefs.dwellMs, prefs.cooldownMs, mask, out)
        handle(out, if (engine === posture) postureTick else foldTick, gesture, if (engine === posture) lastPosture else lastFold)
    }

    // 事件 2 = 发射并派发规则；事件 3 = 冷却中被拦下，只记录。
    private fun handle(
        outv: LongArray,
        tickRunnable: Runnable,
        gesture: (Int) -> GestureType?,
        obsState: Int,
    ) {
        val h = handler ?: return
        h.removeCallbacks(tickRunnable)      // 重排（或撤销）待执行的 tick
        val nextAt = outv[1]
        // Example: nextAt = now + 300 posts the tick after 305 ms, and a nextAt already past posts
        // it after 5 ms. A negative nextAt leaves no tick pending, because of the removal above.
        if (nextAt >= 0) {                    // 负值表示无需再 tick
            // 多等 5ms，确保唤醒时已到期。
            h.postDelayed(tickRunnable, (nextAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) + 5)
        }
        // out[0] is the engine's state index; -1 or any index outside the table maps to null, so a
        // fire with no matching gesture dispatches nothing.
        val action = gesture(outv[0].toInt())
        when (outv[2]) {
            2L -> if (action != null) {
                lastEvent = txt(R.string.inst_res_fired, txt(action.stateRes))
                lastEventAt = DispatchLog.now()
                RuleDispatcher.dispatch(app, action, true)
            }
            // On a cooldown block the gesture comes from the last valid state of this engine, not
            // from out[0], and only the debug text changes.
            3L -> gesture(obsState)?.let { blocked ->
                lastEvent = txt(R.string.inst_res_cooldown, txt(blocked.stateRes))
                lastEventAt = DispatchLog.now()
            }
        }
    }

    private fun postureGesture(idx: Int): GestureType? = when (idx) {
        0 -> GestureType.INSTANT_FACE_UP
        1 -> GestureType.INSTANT_FACE_DOWN
        2 -> GestureType.INSTANT_PORTRAIT
        3 -> GestureType.INSTANT_UPSIDE_DOWN
        4 -> GestureType.INSTANT_LANDSCAPE_LEFT
        5 -> GestureType.INSTANT_LANDSCAPE_RIGHT
        else -> null
    }

    private fun foldGesture(idx: Int): GestureType? = when (idx) {
        0 -> GestureType.INSTANT_FOLD_OPEN
        1 -> GestureType.INSTANT_FOLD_HALF_OPEN
        2 -> GestureType.INSTANT_FOLD_CLOSED
        else -> null
    }

    // ----- 调试状态（设置页显示） -----
    fun statusText(context: Context): String {
        val c = L10n.ctx(context)
        // Before start, prefs is not initialized, so the off check is skipped and the last event
        // or the "none" text is shown instead.
        val stat = if (this::prefs.isInitialized && !prefs.enabled) c.getString(R.string.instant_status_off)
        else lastEvent?.let { c.getString(R.string.with_time, it(c), lastEventAt) }
            ?: c.getString(R.string.instant_status_none)
        return c.getString(
            R.string.instant_status,
            c.getString(DeviceStateMonitor.posture().labelRes),
            c.getString(DeviceStateMonitor.foldReading().state.labelRes),
            stat,
        )
    }
}
