package com.privarix.app.roles.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.privarix.app.R

/**
 * Download notification helper for the in-app Browser.
 *
 * - `begin(c, fileName)` → indeterminate "downloading" notification
 * - `progress(c, fileName, pct, indeterminate)` → rate-limited progress update
 * - `done(c, fileName)` → completed notification
 * - `fail(c, fileName)` → failed notification
 * - `cancel(c)` → no UI; just clears the progress entry
 *
 * Every state uses the single id [NID] so re-posting replaces the
 * previous notification in place (no row stacking).
 */
object BrowserDlNotify {

    const val CH = "fmd_downloads"
    /**
     * All four states post under this one id, so begin, progress, done and fail replace each other
     * instead of stacking, and cancel removes whichever is showing.
     */
    const val NID = 4791
    const val THROTTLE_MS = 1000L

    /**
     * The throttle state is shared by every caller, so only one download can be tracked correctly
     * at a time.
     */
    @Volatile private var lastPostMs = 0L
    @Volatile private var lastPct = -1
    @Volatile private var activeTitle = ""

    /**
     * Post the "download starting" notification. Resets the rate-limit
     * timer so the next [progress] call can post immediately.
     */
    fun begin(c: Context, fileName: String) {
        ensureChannel(c)
        // Resetting here is not what lets the first progress call through, because postProgress
        // runs with force and records the current time. The 1 s throttle therefore applies from
        // the moment begin posts.
        lastPostMs = 0L  // allow first progress call to post immediately
        lastPct = -1
        activeTitle = fileName
        postProgress(c, fileName, 0, indeterminate = true, force = true)
    }

    /**
     * Replace the progress notification with a dismissible error one.
     */
    fun fail(c: Context, fileName: String) {
        ensureChannel(c)
        // Resetting the throttle means the next download's first progress update is not held back
        // by this one.
        lastPostMs = 0L
        lastPct = -1
        val n = NotificationCompat.Builder(c, CH)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(fileName)
            .setContentText(c.getString(R.string.fmd_dl_failed, fileName))
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        try { NotificationManagerCompat.from(c).notify(NID, n.build()) } catch (_: Exception) {}
    }

    /**
     * Register the low-importance, silent download channel if it doesn't
     * exist yet.
     */
    fun ensureChannel(c: Context) {
        // getNotificationChannel and NotificationChannel only exist from API 26, so this assumes a
        // minimum SDK of 26 or higher.
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so changing the name or importance here has no
        // effect on devices where the channel already exists.
        if (nm.getNotificationChannel(CH) != null) return
        val ch = NotificationChannel(CH,
            c.getString(R.string.fmd_dl_channel),
            NotificationManager.IMPORTANCE_LOW)
        ch.description = c.getString(R.string.fmd_dl_channel_desc)
        ch.setSound(null, null)
        ch.enableVibration(false)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
    }

    /**
     * Whether a progress() call at the given pct and timestamp should
     * actually post a notification update:
     *   1. [force] is true.
     *   2. pct has reached or exceeded 100.
     *   3. nothing has been posted since the last reset.
     *   4. THROTTLE_MS elapsed since the last posted notification.
     */
    fun shouldPost(now: Long, pct: Int, force: Boolean = false): Boolean {
        // lastPct < 0 means nothing has been posted since the last reset. For example, with
        // lastPostMs = 5000, a call at now = 5600 with pct 40 is skipped, while a call with pct
        // 100 is posted anyway.
        return force ||
               pct >= 100 ||
               lastPct < 0 ||
               now - lastPostMs >= THROTTLE_MS
    }

    /**
     * Replace the progress notification with a dismissible "download
     * complete" one.
     */
    fun done(c: Context, fileName: String) {
        ensureChannel(c)
        lastPostMs = 0L
        lastPct = -1
        val n = NotificationCompat.Builder(c, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(fileName)
            .setContentText(c.getString(R.string.fmd_dl_done_short))
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(0, 0, false)
        try { NotificationManagerCompat.from(c).notify(NID, n.build()) } catch (_: Exception) {}
    }

    /** Fire-and-forget notification cancel. */
    fun cancel(c: Context) {
        try { NotificationManagerCompat.from(c).cancel(NID) } catch (_: Exception) {}
        // The throttle is reset after cancelling, even when the cancel call throws.
        lastPostMs = 0L; lastPct = -1
    }

    /**
     * Rate-limited progress update (see [shouldPost]).
     *
     * @param pct 0-100; values outside are clamped
     * @param indeterminate true to show an indeterminate bar instead of a percentage
     */
    fun progress(c: Context, fileName: String, pct: Int, indeterminate: Boolean = false) {
        val now = System.currentTimeMillis()
        // The value is clamped before the 100 check, so a pct of 150 counts as complete and is
        // always posted.
        if (!shouldPost(now, pct.coerceIn(0, 100))) return
        lastPostMs = now; lastPct = pct.coerceIn(0, 100)
        postProgress(c, fileName, lastPct, indeterminate, false)
    }

    /**
     * Force a throttle reset so the next [progress] call definitely posts.
     */
    fun resetThrottle() {
        lastPostMs = 0L; lastPct = -1
    }

    /**
     * Post or update the in-flight "downloading" notification.
     * [pct] in 0..100. [indeterminate]=true shows an indeterminate bar
     * instead of a real progress bar. [force]=true records this post for
     * the throttle.
     */
    private fun postProgress(
        ctx: Context,
        filename: String,
        pct: Int,
        indeterminate: Boolean,
        force: Boolean,
    ) {
        ensureChannel(ctx)
        // Only forced posts record themselves here; progress records its own state before calling.
        if (force) { lastPostMs = System.currentTimeMillis(); lastPct = pct }
        val b = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(filename)
            .setContentText(
                if (indeterminate) ctx.getString(R.string.fmd_dl_in_progress)
                else ctx.getString(R.string.fmd_dl_pct_sub, pct))
            .setOngoing(true)               // swipe-resistant while downloading
            .setOnlyAlertOnce(true)         // never pop a sound/vibe for progress updates
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, pct.coerceIn(0, 100), indeterminate)
        try { NotificationManagerCompat.from(ctx).notify(NID, b.build()) } catch (_: Exception) {}
    }
}
