/*
 * maybeRestoreNow compares the secure list of enabled accessibility services with the wanted list.
 * It writes back the union and the global switch, first through Settings.Secure and, on
 * SecurityException, through Shell.exec. scheduleRetries repeats that check on background threads
 * at fixed delays. protectMe runs four shell commands and reports each as a ProtectStep, and
 * speakSummary turns those steps into one spoken result.
 */
package com.bralavan.screenreader.service

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.shizuku.Shell

/**
 * Keeps the reader enabled: systems such as MagicOS turn accessibility services off after a boot,
 * an update or a kill. When a11y_restore is on, the reader's service (and the user's extra ones)
 * are written back into the secure settings, directly when the app holds WRITE_SECURE_SETTINGS
 * (granted once over adb, or by [protectMe] through Shizuku), else through the Shizuku shell.
 */
object RestoreGuard {
    private const val TAG = "FSR.Restore"
    private const val SERVICES = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    private val RETRY_MS = longArrayOf(0L, 5_000L, 15_000L, 30_000L, 60_000L, 120_000L)
    private val main = Handler(Looper.getMainLooper())

    class ProtectStep(val name: String, val label: String, val ok: Boolean, val detail: String)

    /**
     * The service's flattened component name, package/class, in the form it takes in the enabled
     * list.
     */
    private fun own(ctx: Context) = ComponentName(ctx.packageName, "com.bralavan.screenreader.service.ReaderService").flattenToString()

    /** Restores the services when allowed and needed; true when they are (now) enabled. */
    fun maybeRestoreNow(ctx: Context, why: String): Boolean {
        // The core decides whether restoring is allowed; anything but "1" returns false without
        // reading or writing settings.
        if (Core.call(Core.EV_RESTORE_MAY) != "1") return false
        val cr = ctx.contentResolver
        val cur = Settings.Secure.getString(cr, SERVICES).orEmpty()
        val enabled = Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
        val have = cur.split(':').filter { it.isNotEmpty() }
        val mine = own(ctx)
        // The core adds the user's extra service to the list to keep.
        val want = (Core.call(Core.EV_RESTORE_MERGE, data = mine) ?: mine).split(':').filter { it.isNotEmpty() }
        // Names match case-insensitively. Present entries keep their order and missing ones are
        // appended, so with 'a/.X' present and 'a/.X:b/.Y' wanted, 'a/.X:b/.Y' is written.
        val missing = want.filter { w -> have.none { it.equals(w, ignoreCase = true) } }
        // When nothing is missing but the switch is off, the same list is rewritten so that the
        // switch can be set to 1.
        if (missing.isEmpty() && enabled) return true
        val value = (have + missing).joinToString(":")
        val ok = try {
            // putInt runs only when putString succeeds, and only a SecurityException falls back to
            // the shell.
            Settings.Secure.putString(cr, SERVICES, value) && Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        } catch (e: SecurityException) {
            // Without WRITE_SECURE_SETTINGS the Shizuku shell may still do it.
            Shell.exec(ctx, "settings put secure $SERVICES ${Shell.q(value)} && settings put secure accessibility_enabled 1")?.ok == true
        }
        Log.i(TAG, "restore ($why): added $missing -> $ok")
        return ok
    }

    /** Tries again over the next two minutes, since the system may switch services off late. */
    fun scheduleRetries(ctx: Context, tag: String) {
        val app = ctx.applicationContext ?: ctx
        // There are six attempts, at 0, 5, 15, 30, 60 and 120 s. Each runs on its own thread,
        // since a settings write or shell call may block. Each tags its log line as tag#index, so
        // the 30 s attempt is tag#3.
        RETRY_MS.forEachIndexed { i, at ->
            main.postDelayed({
                Thread { try { maybeRestoreNow(app, "$tag#$i") } catch (e: Throwable) { Log.w(TAG, "retry", e) } }.start()
            }, at)
        }
    }

    /**
     * Through the Shizuku shell: lets the app write the secure settings itself, keeps it out of
     * battery optimisation and background limits. Blocking; one step per command.
     */
    fun protectMe(ctx: Context): List<ProtectStep> {
        val pkg = ctx.packageName
        val steps = listOf(
            Triple("secure_settings", "WRITE_SECURE_SETTINGS", "pm grant $pkg android.permission.WRITE_SECURE_SETTINGS"),
            Triple("doze", "Doze whitelist", "cmd deviceidle whitelist +$pkg"),
            Triple("background", "Run in background", "cmd appops set $pkg RUN_ANY_IN_BACKGROUND allow"),
            Triple("bucket", "Standby bucket", "am set-standby-bucket $pkg active"),
        )
        // Commands run one after another, and a failed step does not stop the later ones.
        return steps.map { (name, label, cmd) ->
            val r = Shell.exec(ctx, cmd)
            val detail = when {
                // A null result means the shell gave nothing back. The detail is then the message
                // from Shell.problem or, when that gives none, the no-response string.
                r == null -> ctx.getString(Shell.problem(ctx) ?: R.string.fsrx_shz_no_response)
                else -> r.out.trim()
            }
            ProtectStep(name, label, r?.ok == true, detail)
        }
    }

    /** Says how the protection went: done, partly done or failed. */
    fun speakSummary(ctx: Context, steps: List<ProtectStep>) {
        val ok = steps.count { it.ok }
        val id = when (ok) {
            // steps.size is checked before 0, so an empty list counts as fully done. With 4 steps,
            // 2 successes give the partial message.
            steps.size -> R.string.c23_protect_ok
            0 -> R.string.c23_protect_fail
            else -> R.string.c23_protect_partial
        }
        Core.speak(ctx.getString(id), true, false)
    }
}
