/*
 * Drives PackageInstaller for rule APKs. install streams an APK file into a new full-install
 * session and commits it, and uninstall removes a package by name. Both attach a broadcast
 * PendingIntent carrying the rule id and operation, so the outcome reaches AsAppInstallReceiver
 * later. canRequest reports whether this app may install packages, and openPermissionSettings
 * sends the user to grant that before install is called.
 */
package com.privarix.app.shortcuts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

/** Installer/uninstaller for per-rule As-Apps using PackageInstaller. The result comes back
 *  asynchronously via [AsAppInstallReceiver]. */
object AsAppInstaller {
    const val RESULT_ACTION = "com.privarix.app.ASAPP_INSTALL_RESULT"
    const val EXTRA_RULE = "rule_id"
    const val EXTRA_OP = "op"   // "install" | "uninstall"

    /**
     * True only once the user has allowed this app to install unknown apps.
     */
    fun canRequest(c: Context) = c.packageManager.canRequestPackageInstalls()

    /** Streams [apk] into a new session and commits it. */
    fun install(c: Context, apk: File, ruleId: Long) {
        val pi = c.packageManager.packageInstaller
        val p = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // From Android 12 the session asks to skip the confirmation prompt; when the system
            // still needs it, the result broadcast carries a pending-user-action status instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        pi.openSession(pi.createSession(p)).use { s ->
            apk.inputStream().use { i ->
                s.openWrite("base.apk", 0, apk.length()).use { o -> i.copyTo(o); s.fsync(o) }
            }
            // commit returns at once; success or failure arrives only through the status
            // broadcast.
            s.commit(statusIntent(c, ruleId, "install").intentSender)
        }
    }

    fun uninstall(c: Context, pkg: String, ruleId: Long) {
        c.packageManager.packageInstaller.uninstall(pkg, statusIntent(c, ruleId, "uninstall").intentSender)
    }

    fun openPermissionSettings(c: Context) {
        try {
            // Opens this app's install-unknown-apps page; if that fails, general security settings
            // are tried, and a second failure is ignored.
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            try { c.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e1: Exception) {}
        }
    }

    private fun statusIntent(ctx: Context, ruleId: Long, op: String): PendingIntent {
        // setPackage limits the broadcast to this app.
        val i = Intent(RESULT_ACTION).setPackage(ctx.packageName)
            .putExtra(EXTRA_RULE, ruleId).putExtra(EXTRA_OP, op)
        // Extras do not tell PendingIntents apart, so the request code mixes the low 32 bits of
        // ruleId with the op hash to keep install and uninstall for one rule separate.
        // FLAG_UPDATE_CURRENT refreshes the extras on a match, and FLAG_MUTABLE lets the installer
        // add status extras.
        return PendingIntent.getBroadcast(ctx, (ruleId.toInt() xor op.hashCode()),
            i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }
}
