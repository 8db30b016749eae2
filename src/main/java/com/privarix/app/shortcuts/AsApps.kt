/*
 * Manages one small launcher app per rule. build patches the template APK with a package, label
 * and version and signs it with the As-App key; enable installs it, and onInstallResult records
 * the outcome. Per-rule state sits in one preferences file under the keys on_, label_, hidden_,
 * ver_ and ran_ followed by the rule id, and forget clears them all. When an As-App calls in,
 * ruleIdFor maps its package back to a rule and trustedCaller compares its signing certificate
 * with this phone's key. upgradeAll rebuilds installed As-Apps whose stored version differs from
 * this app's.
 */
package com.privarix.app.shortcuts

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.privarix.app.R
import java.io.File

/**
 * Per-rule "As-Apps": a small app of its own for a rule (trigger AS_APP), built from the template
 * APK ([AsAppBuilder]), signed with the one As-App key ([AsAppKey]) and installed through
 * [AsAppInstaller]. The As-App starts [RunRuleActivity], which knows the rule by the caller's
 * package ([ruleIdFor]) once [trustedCaller] has checked its signature.
 */
object AsApps {
    const val PREFS = "fmd_asapp"
    /** The As-App template, shipped in the assets. */
    const val TEMPLATE_ASSET = "asapp_template.apk"
    private const val TAG = "FmdAsApp"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The launcher label for a rule name (one line, at most [AsAppBuilder.MAX_LABEL] characters). */
    fun labelFor(name: String): String =
        name.trim().replace('\n', ' ').replace('\r', ' ').take(AsAppBuilder.MAX_LABEL)

    /** The As-App's version: this app's own, so an app update rebuilds the As-Apps ([upgradeAll]). */
    fun versionFor(c: Context): Int = try {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        val v = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        // Clamped to 1..1,000,000,000 so it fits an Int. A version code of 0 becomes 1, and any
        // failure also reads as 1.
        v.coerceIn(1L, 1_000_000_000L).toInt()
    } catch (e: Exception) { 1 }

    /**
     * Reads the whole template into memory; each build call without a template argument reads it
     * again.
     */
    fun template(c: Context): ByteArray = c.assets.open(TEMPLATE_ASSET).use { it.readBytes() }

    /** Builds and signs the As-App of one rule into the cache; returns the APK file. */
    fun build(c: Context, ruleId: Long, name: String,
              template: ByteArray = AsApps.template(c), key: AsAppKey.Material = AsAppKey.get(c)): File {
        val pkg = AsAppBuilder.pkgFor(ruleId)
        val unsigned = AsAppBuilder.patchApk(template, pkg, labelFor(name), versionFor(c))
        val dir = File(c.cacheDir, "asapp").apply { mkdirs() }
        // The output path is fixed per package, so building a rule again overwrites its earlier
        // APK in the cache.
        return AsAppBuilder.sign(unsigned, key.privateKey, key.cert, File(dir, "$pkg.apk"))
    }

    /** Installed on the phone. */
    fun isInstalled(c: Context, ruleId: Long): Boolean = try {
        c.packageManager.getPackageInfo(AsAppBuilder.pkgFor(ruleId), 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }

    /**
     * True once an install has succeeded, or whenever the package is present even if the flag was
     * lost.
     */
    fun isOn(c: Context, ruleId: Long): Boolean = prefs(c).getBoolean("on_$ruleId", false) || isInstalled(c, ruleId)

    fun isHidden(c: Context, ruleId: Long): Boolean = prefs(c).getBoolean("hidden_$ruleId", false)

    /**
     * Builds and installs the As-App of a rule (again, for a new label). Returns the message for
     * the user: installing, the install permission to grant, or the failure.
     */
    fun enable(c: Context, ruleId: Long, name: String, hidden: Boolean = false): String {
        // A label that trims to nothing, such as a name of only spaces, is refused before anything
        // is built.
        if (ruleId <= 0 || labelFor(name).isBlank()) return c.getString(R.string.asapp_bad_rule)
        if (!AsAppInstaller.canRequest(c)) {
            AsAppInstaller.openPermissionSettings(c)
            return c.getString(R.string.asapp_need_install_perm)
        }
        return try {
            val apk = build(c, ruleId, name)
            // Label, hidden and version are stored before installing, so refresh can rebuild from
            // them later. on_ waits for a successful result.
            prefs(c).edit().putString("label_$ruleId", labelFor(name)).putBoolean("hidden_$ruleId", hidden)
                .putInt("ver_$ruleId", versionFor(c)).apply()
            AsAppInstaller.install(c, apk, ruleId)
            c.getString(R.string.asapp_installing)
        } catch (e: Exception) {
            Log.w(TAG, "enable $ruleId failed", e)
            c.getString(R.string.asapp_fail) + " " + (e.message ?: e.javaClass.simpleName)
        }
    }

    /** Uninstalls the As-App of a rule; the result arrives in [onInstallResult]. */
    fun disable(c: Context, ruleId: Long): String = try {
        AsAppInstaller.uninstall(c, AsAppBuilder.pkgFor(ruleId), ruleId)
        c.getString(R.string.asapp_uninstalling)
    } catch (e: Exception) {
        c.getString(R.string.asapp_fail) + " " + (e.message ?: e.javaClass.simpleName)
    }

    fun onRuleDeleted(c: Context, ruleId: Long) {
        if (isInstalled(c, ruleId)) disable(c, ruleId)
        // State is cleared at once instead of on the uninstall result, which then only clears it
        // again.
        forget(c, ruleId)
    }

    private fun forget(c: Context, ruleId: Long) {
        prefs(c).edit().remove("on_$ruleId").remove("label_$ruleId").remove("hidden_$ruleId")
            .remove("ver_$ruleId").remove("ran_$ruleId").apply()
    }

    /** A PackageInstaller result: asks the user where needed, records the state, tells the outcome. */
    fun onInstallResult(context: Context, ruleId: Long, op: String, status: Int, message: String?, confirmIntent: Intent?) {
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (confirmIntent != null) try {
                    // The context may not be an activity, so the confirmation screen needs its own
                    // task.
                    context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) { announceToast(context, context.getString(R.string.asapp_confirm)) }
            }
            PackageInstaller.STATUS_SUCCESS -> if (op == "uninstall") {
                forget(context, ruleId)
                announceToast(context, context.getString(R.string.asapp_off_done))
            } else {
                prefs(context).edit().putBoolean("on_$ruleId", true).apply()
                announceToast(context, context.getString(R.string.asapp_on_done))
            }
            else -> announceToast(context, context.getString(R.string.asapp_fail) + " " + message.orEmpty())
        }
    }

    /** The rule whose As-App [caller] is, or 0. */
    fun ruleIdFor(c: Context, caller: String?): Long {
        if (caller == null || !caller.startsWith(AsAppBuilder.PKG_PREFIX)) return 0L
        // The id is parsed in base 36. The round trip through pkgFor then accepts only the exact
        // name pkgFor gives for that id, so any other spelling of the same number maps to 0.
        val id = caller.removePrefix(AsAppBuilder.PKG_PREFIX).toLongOrNull(36) ?: return 0L
        return if (id > 0 && AsAppBuilder.pkgFor(id) == caller) id else 0L
    }

    /** [caller] is an As-App signed with this phone's As-App key. */
    fun trustedCaller(c: Context, caller: String?): Boolean {
        if (caller == null || !caller.startsWith(AsAppBuilder.PKG_PREFIX)) return false
        return try {
            val mine = AsAppKey.certBytes(c) ?: return false
            val pm = c.packageManager
            val signers = if (Build.VERSION.SDK_INT >= 28) {
                val info = pm.getPackageInfo(caller, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
                // With several signers the current set is compared. With one, its rotation history
                // is compared, so an older certificate in that line also matches.
                if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
            } else @Suppress("DEPRECATION") pm.getPackageInfo(caller, PackageManager.GET_SIGNATURES).signatures
            // Any one matching certificate is enough. No signers, no certificate of our own, or an
            // unknown package all give false.
            signers?.any { it.toByteArray().contentEquals(mine) } == true
        } catch (e: Exception) { false }
    }

    fun onRanFromGesture(c: Context, ruleId: Long) {
        prefs(c).edit().putLong("ran_$ruleId", System.currentTimeMillis()).apply()
    }

    fun announceToast(c: Context, text: String) {
        // Posted to the main looper so a toast can be shown from an install callback or a
        // background thread.
        Handler(Looper.getMainLooper()).post {
            try { Toast.makeText(c.applicationContext, text, Toast.LENGTH_LONG).show() } catch (e: Exception) {}
        }
    }

    /** Rebuilds, off the main thread, the As-Apps built for an older version of this app. */
    fun upgradeAll(c: Context) {
        val app = c.applicationContext
        // Building and signing read files and compute signatures, so this runs on a new thread
        // instead of the caller's.
        Thread { refresh(prefs(app), app) }.start()
    }

    fun refresh(prefs: SharedPreferences, c: Context) {
        val ver = versionFor(c)
        for ((k, v) in prefs.all) {
            if (!k.startsWith("label_") || v !is String) continue
            val id = k.removePrefix("label_").toLongOrNull() ?: continue
            // Example: ver_7 is 120 and this app is now 121. If rule 7's As-App is installed, it
            // is rebuilt with its stored label and hidden flag; otherwise it is left alone.
            if (prefs.getInt("ver_$id", 0) != ver && isInstalled(c, id)) enable(c, id, v, isHidden(c, id))
        }
    }
}
