/*
 * Keeps key detection running as a foreground service. onCreate promotes it to the foreground
 * first, then starts KeyInputHub and the edition's hooks; onDestroy lets the edition stop. The
 * static running flag mirrors the service's life for callers elsewhere. Every start command
 * rebuilds the notification, so ensureRunning also serves to refresh its text.
 */
package com.privarix.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.edition.Edition
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.L10n

/**
 * Foreground service that keeps key detection alive outside the accessibility service (the
 * edition's external key source, e.g. Shizuku getevent), with its ongoing notification.
 */
class GestureForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startInForeground()
        KeyInputHub.init(this)
        Edition.onForegroundCreate(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // a restart (language change) refreshes the notification text
        startInForeground()
        Edition.onForegroundStartCommand()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        Edition.onForegroundDestroy()
        super.onDestroy()
    }

    private fun startInForeground() {
        val l = L10n.ctx(this)
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an existing id updates its name and description, so calling
            // this on each start keeps them in the current language.
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, l.getString(R.string.fg_channel_name), NotificationManager.IMPORTANCE_MIN)
                    .apply { description = l.getString(R.string.fg_channel_desc) }
            )
        }
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(l.getString(R.string.fg_notification_title))
            .setContentText(l.getString(R.string.fg_notification_text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
        Edition.decorateNotification(this, l, b)
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // From API 34 startForeground takes a foreground service type; this service uses
                // special use.
                startForeground(NOTIF_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIF_ID, b.build())
            }
        } catch (e: Exception) {
            // A refused promotion is only logged. The service keeps running, but without
            // foreground standing.
            Log.w(TAG, "startForeground failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "GestureFgService"
        private const val CHANNEL = "fmd_keys"
        private const val NOTIF_ID = 4101

        /**
         * Volatile because it is set by the service's lifecycle callbacks and may be read from
         * other threads through isRunning.
         */
        @Volatile private var running = false

        fun isRunning(): Boolean = running

        /** Starts the service, or re-delivers a start command to the running one. */
        fun ensureRunning(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, GestureForegroundService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "start failed: ${e.message}")
            }
        }
    }
}
