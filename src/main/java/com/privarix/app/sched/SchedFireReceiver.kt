/*
 * Handles a task's alarm broadcast. It checks the action and a nonzero task id, then passes the id
 * and fire time to SchedService as a foreground start. If that start throws, it runs the task here
 * via SchedRunner and holds the broadcast open with goAsync until the completion callback finishes
 * it.
 */
package com.privarix.app.sched

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Срабатывание будильника задачи: передаёт задачу в SchedService.
class SchedFireReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.privarix.app.SCHED_FIRE") return
        val id = intent.getIntExtra("sched_id", 0)
        val fireAt = intent.getLongExtra("sched_at", 0L)
        // getIntExtra returns the default 0 when the extra is absent, so 0 means there is no task
        // to run.
        if (id == 0) return
        try {
            // Выполнение через foreground-сервис SchedService.
            val svc = Intent(context, SchedService::class.java)
                .setAction(SchedService.ACTION_FIRE)
                .putExtra("sched_id", id)
                .putExtra("sched_at", fireAt)
            androidx.core.content.ContextCompat.startForegroundService(context, svc)
        } catch (e: Exception) {
            // Сервис не запустился — выполняем отсюда, удерживая приёмник через goAsync().
            val pending = goAsync()
            SchedRunner.fireFromTimer(context.applicationContext, id, fireAt) { pending.finish() }
        }
    }
}
