package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher

/**
 * On boot/package-replace, re-arm scheduled time rules; on a full boot,
 * also dispatch SYS_BOOT rules.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Time rules are rescheduled for all three actions, because scheduled alarms do
                // not survive a reboot or an app update.
                TimeScheduler.rescheduleAll(ctx)
                // SYS_BOOT rules are dispatched only on BOOT_COMPLETED.
                if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                    RuleDispatcher.dispatchSystem(ctx, GestureType.SYS_BOOT, emptyMap())
                }
            }
        }
    }
}
