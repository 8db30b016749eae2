package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.NameMatch
import com.privarix.app.system.SystemActions
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Carries out the phone actions of the lightning commands. */
class LightningTools(val c: Context) {

    /** Last package seen and when it was seen. */
    @Volatile var lastPkg: String? = null
    @Volatile var lastPkgAt = 0L

    @Volatile private var pending: Pending? = null

    @Volatile private var self: ((Any?, Any?) -> Any?)? = null

    @Volatile private var torch: Boolean? = null   // last torch state reported by the camera service

    init {
        LtSfx.ensure(c)   // prepare the sound effects
    }

    private val BACK_GAP_MS = 350L

    private val PLAIN_ROLES = setOf("TextView", "View")

    val resolved = ConcurrentHashMap<String, Contact>()

    /**
     * Devices without a camera service or without torch support simply leave the torch state
     * unknown.
     */
    init {
        try {
            (c.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)?.registerTorchCallback(
                object : CameraManager.TorchCallback() {
                    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                        // The callback runs on the main looper because the handler is null; the
                        // value stays null until the camera service first reports.
                        torch = enabled
                    }
                }, null)
        } catch (e: Exception) {}
    }

    private val prompted = ConcurrentHashMap<String, Long>()

    private val approved = ConcurrentHashMap<String, Long>()

    // Toggles an accessibility service by component, else by name; several matches ask which one.
    private suspend fun a11yService(name: String, state: String, component: String = "", kind: NameMatch.Kind = NameMatch.Kind.ANY): JsonObject {
        // A known component bypasses name matching entirely.
        serviceByComponent(component)?.let { return toggleService(it, state) }
        val svcs = services()
        return when (val p = servicePick(name, kind)) {
            is NameMatch.Pick.One -> {
                // first() throws if no service has the picked component, so servicePick must only
                // offer targets built from services().
                val s = svcs.first { it.component == p.target.id }
                toggleService(s, state)
            }
            NameMatch.Pick.None -> {
                // Only the first eight labels go into the message, while the full list travels in
                // "services".
                val avail = svcs.take(8).joinToString(sep()) { it.label }
                Lt.fail(s(R.string.lt_service_not_found, name, avail))
                    .apply { add("services", serviceList(svcs)) }
            }
            is NameMatch.Pick.Many -> {
                val args = JsonObject().apply {
                    addProperty("name", name)
                    addProperty("state", state)
                }
                // Only services named in the ambiguous options are attached, in services() order
                // rather than option order.
                val opts = svcs.filter { s -> p.options.any { it.id == s.component } }
                askWhich(LtCall("set_a11y_service", args), p.options).apply { add("services", serviceList(opts)) }
            }
        }
    }

    // ===== Installed apps ===================================================

    /** Launcher apps (label→pkg) + accessibility services (label→pkg), collapsed by package. */
    private suspend fun appTargets(): List<NameMatch.Target> = (
        apps().map { (name, pkg) -> NameMatch.Target(pkg, name, pkg, name) } +
        services().map { s ->
            NameMatch.Target(s.pkg, s.appLabel.ifBlank { s.label }, s.pkg, s.appLabel.ifBlank { s.label })
        }
    ).distinctBy { it.pkg }

    // Launcher apps as (label, package), one per package.
    private suspend fun apps(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val pm = c.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Several launcher activities from one package collapse to the first label seen.
        pm.queryIntentActivities(launcher, 0).map { ri ->
            ri.loadLabel(pm).toString() to ri.activityInfo.packageName
        }.distinctBy { it.second }
    }

    private fun ambience(scene: String): JsonObject {
        val sfx = LtSfx
        sfx.ensure(c)
        val name = sfx.scene(scene)
            ?: return Lt.fail("Unknown scene. Use one of: " + sfx.SCENES.joinToString(", ") + " or off")
        // The ambience player is created once and kept on LtSfx, so later scenes reuse it.
        val amb = sfx.ambience ?: LtSfx.Ambience(c, sfx.live).also { sfx.ambience = it }
        if (!amb.set(name)) {
            return Lt.fail("That ambience is not available.")
        }
        return Lt.ok(if (name == "off") "Ambience off." else "Ambience $name is playing quietly under your voice until changed or off.")
    }

    // Remembers the call and lists the numbered options to choose from.
    private fun askWhich(call: LtCall, options: List<NameMatch.Target>): JsonObject {
        // Only one choice waits at a time; a newer question replaces any earlier pending call, and
        // the uptime stamp records when it was asked.
        pending = Pending(call, options, SystemClock.uptimeMillis())
        // Options are numbered from 1 in the order given, so a spoken "2" matches options[1].
        val items = options.mapIndexed { i, target -> s(R.string.lt_which_item, i + 1, optionName(target)) }
        return Lt.fail(s(R.string.lt_which, items.joinToString(sep())))
    }

    // ===== Functions (system) ==================================================

    private fun battery(): JsonObject {
        val bm = c.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return Lt.ok(s(
            if (bm.isCharging) R.string.lt_battery_charging else R.string.lt_battery_is,
            pct))
    }

    private suspend fun brightness(call: LtCall): JsonObject {
        // Brightness changes need Shizuku; when it is missing, its failure result is returned
        // before any setting is touched.
        shizukuMissing()?.let { return it }
        val friendly = s(R.string.lt_n_brightness)
        when (call.bool("auto")) {
            true -> {
                val a = GestureAction(type = ActionType.SYS_BRIGHTNESS, sysAction = "AUTO_ON")
                return run(a, s(R.string.lt_brightness_auto))
            }
            false -> {
                // An auto=false call without a level only turns auto brightness off.
                call.int("level") ?: return run(GestureAction(type = ActionType.SYS_BRIGHTNESS, sysAction = "AUTO_OFF"), done("off", s(R.string.lt_brightness_auto_name)))
                // The level was checked non-null just above, so the second read holds the same
                // value.
                return call.int("level")!!
                    .let { level(it, friendly) }
            }
            null -> {
                // No auto flag: an explicit level wins, else step by 25 up or down.
                call.int("level")
                    ?.let { level(it, friendly) }
                    ?.let { return it }
            }
        }
        // When the current brightness can't be read, stepping starts from 50.
        val cur = brightnessPercent() ?: 50
        val delta = if (call.str("change") == "down") -25 else 25
        // The step is clamped to 5..100, so a level never drops to zero: from 20 going down gives
        // 5, and from 90 going up gives 100.
        val target = (cur + delta).coerceIn(5, 100)
        return level(target, friendly)
    }

    // Current user brightness as a 0..100 percent, or null when it can't be read.
    private fun brightnessPercent(): Int? {
        return try {
            // SCREEN_BRIGHTNESS is read as 0..255 and scaled with integer division, so 128 gives
            // 50 and 255 gives 100; a missing setting throws and yields null.
            val raw = Settings.System.getInt(c.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            (raw * 100 / 255).coerceIn(0, 100)
        } catch (e: Exception) { null }
    }

}
