package com.privarix.app.sched

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Пересборка будильников после перезагрузки, обновления приложения,
// смены часового пояса/времени и изменения разрешения на точные будильники.
class SchedBootReceiver : BroadcastReceiver() {

    /**
     * The exact-alarm permission change is matched by its literal action string. Any failure while
     * re-arming is swallowed so the broadcast still completes.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" ->
                try { Scheduler.rearmAll(context) } catch (e: Exception) {}
        }
    }
}
