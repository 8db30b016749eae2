/*
 * Reacts to user-present, boot, locked-boot and package-replaced broadcasts by loading Core with a
 * context that works before the user unlocks. User-present restores at once, while the other three
 * schedule retries tagged with the action's last segment. Any other action still loads Core but
 * does nothing further.
 */
package com.bralavan.screenreader.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log
import com.bralavan.screenreader.core.Core

class RestoreReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        Log.i(TAG, "onReceive $action")
        val ctx = safeCtx(context)
        try { Core.load(ctx) } catch (e: Throwable) { Log.w(TAG, "Core.load", e) }
        // For example, android.intent.action.BOOT_COMPLETED becomes BOOT_COMPLETED.
        val tag = action.substringAfterLast('.')
        when (action) {
            Intent.ACTION_USER_PRESENT -> RestoreGuard.maybeRestoreNow(ctx, "USER_PRESENT")
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> RestoreGuard.scheduleRetries(ctx, tag)
        }
    }

    companion object {
        private const val TAG = "FSR.Restore"

        /**
         * Before unlock, credential-protected storage is unavailable, so a device-protected
         * storage context is used. Any failure falls back to the given context.
         */
        fun safeCtx(context: Context): Context = try {
            val um = context.getSystemService(UserManager::class.java)
            if (um != null && !um.isUserUnlocked) context.createDeviceProtectedStorageContext() else context
        } catch (e: Throwable) { context }
    }
}
