package com.privarix.app.lightning

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.ShizukuShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal class LightningTools(private val c: Context) {

    /**
     * Null means the torch state is unknown, and then every request is passed to the shared toggle
     * action.
     */
    @Volatile private var torch: Boolean? = null

    // ---------- device features ----------
    private suspend fun feature(name: String, state: String): Any {
        val f = feat(name.lowercase(Locale.ROOT)) ?: return Lt.fail("unknown feature $name")
        // The feature name is checked before Shizuku availability, so an unknown name fails even
        // without Shizuku.
        shizukuMissing()?.let { return it }
        val label = s(f.label)
        return try {
            if (name == "dark_mode") {
                val cur = ShizukuShell.exec(c, "cmd uimode night").out.contains("yes", ignoreCase = true)
                val m = mode(state)
                // A state other than ON or OFF inverts the current state, so it acts as a toggle.
                val want = m == "ON" || (m != "OFF" && !cur)
                if (want == cur) return Lt.ok(s(R.string.lt_already, label))
                val r = ShizukuShell.exec(c, "cmd uimode night " + (if (want) "yes" else "no"))
                return if (r.ok) Lt.ok(done(if (want) "on" else "off", label))
                else Lt.fail(s(R.string.lt_feature_failed, label, r.out.take(120)))
            }
            // The current value is read first so that a request for the existing state becomes a
            // no-op instead of a write.
            val current = ShizukuShell.exec(c, "settings get ${f.ns} ${f.key}").out.trim()
            // Off means empty, the literal "null" that settings prints for unset keys, the
            // feature's own off value, or a numeric zero. Any other value counts as on.
            val isOn = current.isNotEmpty() && current != "null" && current != f.off &&
                current != "0" && current != "0.0"
            val m = mode(state)
            val want = m == "ON" || (m != "OFF" && !isOn)
            if (want == isOn) return Lt.ok(s(R.string.lt_already, label))
            val value = if (want) f.on else f.off
            val cmds = if (name == "battery_saver")
                listOf("cmd power set-mode " + (if (want) "1" else "0"), "settings put global low_power $value")
            else listOf("settings put ${f.ns} ${f.key} $value") +
                f.extraKeys.map { "settings put ${f.ns} $it $value" }
            var ok = false
            var err = ""
            for (cmd in cmds) {
                val r = ShizukuShell.exec(c, cmd)
                // Only the last failing output is kept, and ok stays true once any command
                // succeeds.
                if (r.ok) ok = true else err = r.out.take(120)
                // battery saver only needs one of its commands to succeed
                if (ok && name == "battery_saver") break
            }
            if (!ok) return Lt.fail(s(R.string.lt_feature_failed, label, err))
            val after = ShizukuShell.exec(c, "settings get ${f.ns} ${f.key}").out.trim()
            // Battery saver skips this read-back check, because its power-mode command can succeed
            // without the global setting showing the new value.
            if (name != "battery_saver" && after != value)
                Lt.fail(s(R.string.lt_feature_failed, label, after.take(60)))
            else Lt.ok(done(if (want) "on" else "off", label))
        } catch (e: ShizukuShell.Unavailable) {
            Lt.fail(s(R.string.lt_need_shizuku, e.message ?: ""))
        }
    }

    // ---------- flashlight ----------
    private suspend fun flash(mode: String): Any? = withContext(Dispatchers.Main) {
        // The torch is switched directly only when an explicit state is requested and the
        // current state is known; otherwise the shared action executor toggles it.
        val m = mode(mode)
        // When the cached torch state already matches an explicit ON or OFF request, this returns
        // without touching the camera.
        if (m != "TOGGLE" && torch != null && (m == "ON") == torch)
            return@withContext Lt.ok(s(R.string.lt_already, s(R.string.lt_n_flash)))
        if (m == "TOGGLE" || torch == null)
            return@withContext run(GestureAction(ActionType.TOGGLE_FLASHLIGHT))
        try {
            val cm = c.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // This picks the first camera that reports a flash unit. Devices without one return a
            // failure.
            val id = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return@withContext Lt.fail(s(R.string.act_no_flash))
            cm.setTorchMode(id, m == "ON")
            Lt.ok(done(if (m == "ON") "on" else "off", s(R.string.lt_n_flash)))
        } catch (e: Exception) {
            Lt.fail(s(R.string.act_flash_err, e.message ?: e.javaClass.simpleName))
        }
    }

}
