package com.privarix.app.lightning

import android.content.Context
import android.graphics.Rect
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.system.A11yServiceList
import com.privarix.app.system.AppUninstall
import com.privarix.app.system.NameMatch
import com.privarix.app.system.ShizukuShell
import com.privarix.app.system.SystemActions
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.MixReader
import com.privarix.app.util.RuleDispatcher
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LightningTools(private val context: Context) {

    /** Approved uninstalls: package name -> uptime (ms) of the approval, honoured for two minutes. */
    private val approved = ConcurrentHashMap<String, Long>()

    private suspend fun run(action: GestureAction, note: String? = null): JsonObject {
        val outcome = ActionExecutor(context).runAction(action)
        // On failure only the first line of the message is kept, cut to 300 characters.
        return if (outcome.ok) Lt.ok(note ?: outcome.message)
        else Lt.fail(outcome.message.lineSequence().firstOrNull()?.take(300) ?: outcome.message)
    }

    private suspend fun runRule(name: String): JsonObject {
        val rules = rules()
        // Fuzzy name match with a threshold of 70; on a miss, up to ten rule names are offered as
        // suggestions.
        val hit = LtLocal.best(name, rules, 70) { it.name }?.first
            ?: return Lt.fail(
                s(R.string.lt_rule_not_found, name, rules.take(10).joinToString(sep()) { it.name }))
        // The rule is started and success is reported without waiting for its outcome.
        RuleDispatcher.runRuleById(context, hit.id, mapOf("trigger" to "LIGHTNING_AI"), false)
        return Lt.ok(s(R.string.lt_rule_started, hit.name))
    }

    internal fun s(id: Int, vararg a: Any): String = context.getString(id, *a)
    internal fun screenElements(service: GestureAccessibilityService): List<UiEl> {
        val pkg = service.packageName
        val els = ArrayList<UiEl>()
        LtScreen.withAllViews { node ->
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            // Elements with empty bounds or not visible to the user are left out.
            if (!bounds.isEmpty && node.isVisibleToUser) els += UiEl(node, node.className?.toString(), pkg)
        }
        return els
    }

    internal fun scrollBiggest(els: List<UiEl>, reverse: Boolean = false): Boolean {
        var best: AccessibilityNodeInfo? = null; var bestArea = -1; val r = Rect()
        // Several elements can share one node, so duplicates are dropped before measuring.
        val lists = els.asSequence().map { it.node }.filter { it.isScrollable }.distinct().toList()
        // Picks the scrollable node with the largest on-screen area; on equal areas the first one
        // found stays.
        for (c in lists) { c.getBoundsInScreen(r); val a = r.width() * r.height(); if (best == null || a > bestArea) { bestArea = a; best = c } }
        val node = best ?: return false
        val action = if (reverse) AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        // If forward scrolling does nothing, a backward scroll is tried once; a reverse request
        // never falls back to forward. Any exception from the node reports false.
        return try { node.performAction(action) || (!reverse && node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) } catch (_: Exception) { false }
    }

    internal fun sep(): String = context.getString(R.string.lt_sep)

    /** Finds an installed accessibility service by its normalized component name; null when the
     * name is blank or no installed service has it. */
    private fun serviceByComponent(id: String): SystemActions.A11yService? =
        if (id.isBlank()) null
        else services().firstOrNull { A11yServiceList.normalize(it.component) == A11yServiceList.normalize(id) }

    private fun serviceList(list: List<SystemActions.A11yService>): JsonArray {
        val enabled = enabledList()
        return JsonArray().apply {
            list.forEach { service ->
                add(JsonObject().apply {
                    addProperty("label", service.label)
                    addProperty("app", service.appLabel)
                    addProperty("component", service.component)
                    // A reader level of 2 or more marks the service as a screen reader.
                    addProperty("screenReader", NameMatch.readerLevel(target(service)) >= 2)
                    addProperty("on", A11yServiceList.contains(enabled, service.component))
                })
            }
        }
    }

    /**
     * Any failure to list services yields an empty list, so callers see "none installed".
     */
    private fun services(): List<SystemActions.A11yService> = try {
        SystemActions.installedServices(context)
    } catch (e: Exception) {
        emptyList()
    }


    // ---- sound effects + ambience --------------------------------------------------------

    private fun sfx(effectName: String, at: Int = 0): JsonObject {
        if (!LightningSettings(context).sfx) return Lt.fail("Sound effects are turned off in Lightning settings; continue without one.")
        val which = LtSfx.of(effectName)
            ?: return Lt.fail("Unknown effect. Use one of: ${LtSfx.EFFECTS.joinToString(", ")}")
        // The position is clamped to 0..60 before it goes into the token.
        sfxSink(LtSfx.token(which, at.coerceIn(0, 60)))
        return Lt.ok("Effect $which plays at this point of your reply. Do not mention it; just continue.")
    }

    /** While live, the token goes to the live hook, or waits in the live queue if no hook is set;
     * otherwise it is queued for playback. */
    private fun sfxSink(token: String) {
        val live = LtSfx
        val sink = live.liveHook
        // While live with no hook set, tokens collect in the live queue rather than the normal
        // playback queue.
        if (live.live && sink != null) sink(token)
        else if (live.live) live.liveQueue.add(token)
        else LtSfx.queue(token)
    }

    private fun sfxStop() {
        // Each stop is guarded separately so a failure in one still lets the other run.
        try { LtSfx.liveOut?.stop() } catch (_: Exception) {}
        try { LtSfx.ambience?.set("off") } catch (_: Exception) {}
    }

    private fun shizukuMissing(): JsonObject? =
        ShizukuShell.unavailableReason(context)?.let { Lt.fail(s(R.string.lt_need_shizuku, it)) }

    private fun speaker(on: Boolean): JsonObject {
        return try {
            val am = context.getSystemService(AudioManager::class.java)
            // From API 31 the speaker is chosen as a communication device; when no built-in
            // speaker is offered, nothing changes but the result still reports on.
            if (Build.VERSION.SDK_INT >= 31) {
                if (on) am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let(am::setCommunicationDevice) else am.clearCommunicationDevice()
            } else { @Suppress("DEPRECATION") am.isSpeakerphoneOn = on }
            Lt.ok(if (on) "speakerphone on" else "speakerphone off")
        } catch (e: Exception) { Lt.fail("speakerphone: ${e.javaClass.simpleName}") }
    }

    private suspend fun sys(type: ActionType, mode: String, noteRes: Int): JsonObject {
        shizukuMissing()?.let { return it }
        // Shizuku is checked before building the action so a missing shell returns its own reason.
        return run(GestureAction(type = type, mode = mode(mode)), done(mode, s(noteRes)))
    }

    private suspend fun tap(target: String, double: Boolean): JsonObject = withContext(Dispatchers.IO) {
        val needle = target.trim().lowercase()
        val hits = withService { screenElements(it) }
            ?.filter { el -> listOf(el.text, el.description, el.label).any { t -> t != null && needle in t.lowercase() } }
            .orEmpty()
        val el = hits.firstOrNull()
            ?: return@withContext Lt.fail("no visible element matches \"$target\" — ask the user, or narrow it with :near, :region or :type")
        var fb: com.privarix.app.service.GestureFeedback? = null
        // A direct click action is tried first; only when the node refuses it is a gesture
        // dispatched at the centre of its bounds. With no running service the fallback does
        // nothing and no feedback plays, yet the result still reports success.
        if (el.node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) fb = com.privarix.app.service.GestureFeedback.speech(if (double) "double" else "tap")
        else {
            val b = Rect(); el.node.getBoundsInScreen(b)
            GestureAccessibilityService.instance?.let { gs ->
                fb = com.privarix.app.service.GestureFeedback.speech(if (double) "double" else "tap")
                if (double) gs.dispatchDoubleAt(b.exactCenterX(), b.exactCenterY()) else gs.dispatchTapAt(b.exactCenterX(), b.exactCenterY())
            }
        }
        fb?.play(context)
        Lt.ok(if (double) "double-tapped \"${elLabel(el)}\"" else "tapped \"${elLabel(el)}\"")
    }

    private fun target(service: SystemActions.A11yService): NameMatch.Target {
        // Without an app label, one is derived from the service's class name,
        // e.g. "FooReaderService" -> "Foo Reader".
        val app = service.appLabel.ifBlank {
            // Inserts a space at each lowercase-to-uppercase boundary, e.g. "FooReaderService" ->
            // "Foo Reader Service" -> "Foo Reader" once "Service" is dropped.
            service.component.substringAfterLast('.').replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
                .replace("Service", "").trim()
        }
        return NameMatch.Target(service.component, service.label, service.pkg, app, service.reader)
    }

    /** Switches an accessibility service according to [mode]. The app's own service goes through
     * MixReader; any other one needs Shizuku. */
    private suspend fun toggleService(service: SystemActions.A11yService, mode: String): JsonObject {
        // The part before '/' of a component is its package, so this detects the app's own
        // service.
        if (service.component.substringBefore('/') == context.packageName) {
            val o = MixReader.run(context, mode(mode))
            return if (o.ok) Lt.ok(o.message) else Lt.fail(o.message)
        }
        // Other services can only be switched through the Shizuku shell, so its absence ends the
        // call before any action runs.
        shizukuMissing()?.let { return it }
        return run(GestureAction(
            type = ActionType.SYS_SCREEN_READER, component = service.component,
            mode = mode(mode), screenReaderLabel = service.label), done(mode, service.label))
    }

    private suspend fun uninstall(call: LtCall): JsonObject {
        when (val pick = uninstallTarget(call)) {
            is AppPick.Many -> return askWhich(
                LtCall("uninstall_app", JsonObject().apply { addProperty("app_name", call.str("app_name")) }),
                pick.options)
            is AppPick.None -> return Lt.fail(s(R.string.lt_app_not_found, call.str("app_name"), pick.near))
            AppPick.Missing -> return Lt.fail(s(R.string.un_not_installed, call.str("app_name").ifBlank { call.str("package") }))
            is AppPick.One -> {
                val check = pick.check
                check.refusal?.let { return Lt.fail(it) }
                val tapped = approved.remove(check.pkg)
                // An approval is consumed here whether or not it is still fresh, so each approval
                // allows at most one attempt; older than 120 000 ms (two minutes) of uptime counts
                // as cancelled.
                if (tapped == null || SystemClock.uptimeMillis() - tapped >= 120_000L)
                    return Lt.fail(s(R.string.un_cancelled, check.label))
                val outcome = AppUninstall.uninstall(context, check)
                return if (outcome.ok) Lt.ok(outcome.message) else Lt.fail(outcome.message)
            }
        }
    }

}
