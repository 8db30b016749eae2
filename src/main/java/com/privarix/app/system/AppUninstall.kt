package com.privarix.app.system

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.privarix.app.R
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n

/**
 * Uninstalling an app through Shizuku (`pm uninstall`), after a risk check and a confirmation:
 * the app itself, critical and system packages are refused; Shizuku itself and enabled
 * accessibility services ask twice.
 */
object AppUninstall {

    private val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")

    data class Check(
        val pkg: String,
        val label: String,
        val risk: NameMatch.Risk,
        /** Why the uninstall is refused, or null when it may go ahead. */
        val refusal: String?,
    )

    /** The installed [packageName] with its risk, or null when it is not installed. */
    fun check(context: Context, packageName: String): Check? {
        val pkg = packageName.trim()
        if (!PKG.matches(pkg)) return null
        val pm = context.packageManager
        val info = try {
            pm.getApplicationInfo(pkg, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        val system = info.flags and ApplicationInfo.FLAG_SYSTEM != 0 &&
            info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0
        val a11y = SystemActions.enabledComponents(context).map { it.substringBefore('/') }.toSet()
        val risk = NameMatch.risk(pkg, setOf(context.packageName), system, a11y)
        val refusal = when (risk) {
            NameMatch.Risk.REFUSE_SELF -> s(context, R.string.un_refuse_self)
            NameMatch.Risk.REFUSE_CRITICAL -> s(context, R.string.un_refuse_critical)
            NameMatch.Risk.REFUSE_SYSTEM -> s(context, R.string.un_refuse_system)
            else -> null
        }
        return Check(pkg, info.loadLabel(pm).toString(), risk, refusal)
    }

    /** Runs the uninstall of a checked package; a refused one is not attempted. */
    suspend fun uninstall(context: Context, check: Check): ActionOutcome {
        check.refusal?.let { return ActionOutcome(false, it) }
        val cmd = "pm uninstall --user 0 ${ShizukuShell.q(check.pkg)}"
        val r = ShizukuShell.exec(context, cmd, 30_000)
        return if (r.ok && !r.out.contains("Failure")) ActionOutcome(true, s(context, R.string.un_done) + ": " + check.label)
        else ActionOutcome(false, s(context, R.string.un_failed) + ": " + r.out.take(200))
    }

    /** The SYS_UNINSTALL action: check, ask (twice for risky apps), then uninstall. */
    suspend fun askAndUninstall(context: Context, packageName: String): ActionOutcome {
        if (packageName.isBlank()) return ActionOutcome(false, s(context, R.string.act_no_app_selected))
        if (!PKG.matches(packageName.trim())) return ActionOutcome(false, s(context, R.string.un_bad_pkg))
        val check = check(context, packageName)
            ?: return ActionOutcome(false, s(context, R.string.un_not_installed, packageName))
        check.refusal?.let { return ActionOutcome(false, it) }
        val warn = when (check.risk) {
            NameMatch.Risk.WARN_SHIZUKU -> "\n" + s(context, R.string.un_warn_shizuku)
            else -> ""
        }
        val yes = Confirm.ask(
            context, s(context, R.string.un_dialog), check.label + warn,
            s(context, R.string.un_confirm), s(context, R.string.un_cancel),
        ) && (check.risk == NameMatch.Risk.OK || Confirm.ask(
            context, s(context, R.string.un_dialog), check.label + warn,
            s(context, R.string.un_confirm_again), s(context, R.string.un_cancel),
        ))
        if (!yes) return ActionOutcome(false, s(context, R.string.un_cancelled, check.label))
        return uninstall(context, check)
    }

    private fun s(context: Context, id: Int, vararg args: Any?) = L10n.str(context, id, *args)
}
