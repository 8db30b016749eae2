/*
 * Lists a package's enabled activities and launches one named by a "package/class" string. launch
 * parses the string with split, asks list whether the class is exported, and tries a normal
 * startActivity unless the activity is known to be non-exported. If that is skipped or fails, it
 * falls back to running "am start" through Edition.shizukuShell. list turns any failure into an
 * empty list, so launch cannot tell an unknown class from an unreadable package.
 */
package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.privarix.app.R
import com.privarix.app.edition.Edition
import com.privarix.app.lightning.live.CompatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppActivities {

    data class Act(val cls: String, val label: String, val exported: Boolean)

    fun param(pkg: String, cls: String): String = "$pkg/$cls"

    /**
     * Example: "com.a/.Main" gives ("com.a", "com.a.Main"). A string with no '/' gives the whole
     * string as pkg and "" as cls, which launch rejects.
     */
    fun split(s: String): Pair<String, String> {
        val pkg = s.substringBeforeLast('/')
        val raw = s.substringAfterLast('/', "")
        val cls = if (raw.startsWith(".")) pkg + raw else raw
        return pkg to cls
    }

    suspend fun launch(context: Context, s: String): ActionOutcome {
        val (pkg, cls) = split(s)
        if (pkg.isBlank() || cls.isBlank()) {
            return ActionOutcome(false, context.getString(R.string.act_none))
        }
        val resolved = list(context, pkg).firstOrNull { it.cls == cls }
        // This is null when the class is not among the enabled activities or list failed, and null
        // is tried directly like an exported activity.
        val exported = resolved?.exported

        // Activities known to be non-exported go straight to the shell.
        if (exported != false) {
            // startActivity runs on the main thread, and any exception it throws is caught so
            // control falls through to the shell path.
            val launched = withContext(Dispatchers.Main) {
                try {
                    context.startActivity(
                        Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // The success message is the simple class name, so "com.a.Main" gives "Main".
            if (launched) return ActionOutcome(true, cls.substringAfterLast('.', cls))
        }

        val viaShell = Edition.shizukuShell(context, "am start -n $pkg/$cls")
        // A null shell result maps to act_not_exported and false maps to act_shizuku_failed.
        return when (viaShell) {
            true -> ActionOutcome(true, cls.substringAfterLast('.', cls))
            else -> ActionOutcome(
                false,
                context.getString(
                    if (viaShell == null) R.string.act_not_exported
                    else R.string.act_shizuku_failed,
                ),
            )
        }
    }

    fun list(context: Context, pkg: String): List<Act> = try {
        val pm = context.packageManager
        val raw = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(pkg, CompatUtils.packageInfoFlags())
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
        }.activities.orEmpty()
        // Disabled activities are dropped. The sort puts exported entries first, since false sorts
        // before true for !exported, then orders by lowercase label.
        raw.filter { it.enabled }.map { info ->
            val label = try {
                info.loadLabel(pm).toString()
            } catch (e: Exception) {
                ""
            }
            val cls = info.name
            // A blank or failed label falls back to the simple class name.
            Act(cls, label.ifBlank { cls.substringAfterLast('.', cls) }, info.exported)
        }.sortedWith(compareBy({ !it.exported }, { it.label.lowercase() }))
    } catch (e: Exception) {
        emptyList()
    }
}
