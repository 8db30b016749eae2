package com.privarix.app.sched

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.privarix.app.R

// Foreground-сервис для выполнения задач расписания и отложенных таймеров;
// останавливается сам, когда работы не осталось.
class SchedService : Service() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26, and the builder needs CH there.
        if (Build.VERSION.SDK_INT >= 26) nm?.createNotificationChannel(
            NotificationChannel(CH, getString(R.string.fmd_sched_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val n = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(getString(R.string.fmd_sched_running))
            .setOngoing(true).setSilent(true).build()
        // API 34 requires a declared foreground type. Earlier versions get 0.
        val type = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // A failure is ignored, so the service keeps running without foreground status.
        try { ServiceCompat.startForeground(this, NID, n, type) } catch (e: Exception) {}
    }

    /**
     * The instance is cleared only if it is still this one, so a newer service is not unset.
     * Pending timers are dropped as well.
     */
    override fun onDestroy() { if (instance === this) instance = null; handler.removeCallbacksAndMessages(null); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getIntExtra("sched_id", 0) ?: 0
        val at = intent?.getLongExtra("sched_at", 0L) ?: 0L
        when (intent?.action) {
            // Срабатывание — выполняем сразу.
            ACTION_FIRE -> if (id != 0) { busy++; run(id, at) }
            // Отложенный запуск: таймер на главном потоке с токеном «t<id>»,
            // чтобы cancelTimer() мог его снять.
            ACTION_TIMER -> if (id != 0) {
                // A past due time fires at once. The delay is measured on the wall clock but
                // posted on uptime, so sleep while waiting shifts it.
                val delay = (at - System.currentTimeMillis()).coerceAtLeast(0L)
                // Each accepted FIRE or TIMER adds one to busy. It is released only by run's
                // callback or by cancelTimer.
                busy++
                handler.postAtTime({ run(id, at) }, "t$id".intern(), android.os.SystemClock.uptimeMillis() + delay)
            }
        }
        // Работы нет — останавливаемся.
        if (busy == 0) stopSoon()
        // Not sticky: after the process is killed, a null intent would carry no work.
        return START_NOT_STICKY
    }

    private var busy = 0

    private fun run(id: Int, at: Long) {
        val app = applicationContext
        SchedRunner.fireFromTimer(app, id, at) {
            // busy is changed only on the main thread, via this handler post.
            handler.post(SchedServiceTasks(this, 0))
        }
    }

    /** One run is done (posted by [run]'s callback). */
    fun finishBusy() { if (--busy <= 0) stopSoon() }

    // Остановка с задержкой, если за это время не появилась новая работа.
    private fun stopSoon() { handler.postDelayed(SchedServiceTasks(this, 1), 1500) }

    /** The delayed stop of [stopSoon]: only when no new work came meanwhile. */
    fun stopIfIdle() { if (busy <= 0) { stopForeground(true); stopSelf() } }

    /**
     * The handler is created when the instance is built, before onCreate, since property
     * initializers run in constructor order.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val NID = 6060
        private const val CH = "fmd_sched"
        const val ACTION_FIRE = "com.privarix.app.SCHED_FIRE_FG"
        const val ACTION_TIMER = "com.privarix.app.SCHED_TIMER"
        @Volatile private var instance: SchedService? = null
        // The interned string is the same object the post used, so only this id's timer is
        // removed. The busy decrement runs only if a timer for this id was pending.
        fun cancelTimer(id: Int) { instance?.let { val t = "t$id".intern(); if (it.handler.hasMessages(0, t)) { it.handler.removeCallbacksAndMessages(t); it.handler.post(SchedServiceTasks(it, 2)) } } }

        // Снятый таймер больше не выполнит run(): убираем его из счётчика
        // и останавливаемся, если работы не осталось.
        @JvmStatic
        fun cancelTimerBody(svc: SchedService) {
            // Clamped at zero so a cancel with nothing pending can't push busy negative.
            svc.busy = (svc.busy - 1).coerceAtLeast(0)
            if (svc.busy == 0) svc.stopSoon()
        }
    }
}
