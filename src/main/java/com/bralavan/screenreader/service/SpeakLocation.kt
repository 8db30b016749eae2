/*
 * Answers a spoken location request. run first checks permission, opening the permission screen
 * when it is missing, and checks that location is enabled. It then either describes a last known
 * fix under two minutes old, or asks the chosen provider for one fix while posting a 15-second
 * timeout. A shared AtomicBoolean lets only the first of the fresh fix and the timeout speak.
 * describe runs place off the main thread and falls back to coordinates.
 */
package com.bralavan.screenreader.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bralavan.screenreader.R
import com.bralavan.screenreader.ui.LocationPermActivity
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Speaks the current location: the place (street, area, city) when the geocoder knows it, else the
 * coordinates. The last known fix is said at once when it is recent; otherwise one fresh fix is
 * asked for, with a timeout after which the last known one is used.
 */
object SpeakLocation {
    /**
     * 120,000 ms. A last known fix younger than this is spoken without asking for a new one.
     */
    private const val FRESH_MS = 2 * 60 * 1000L
    private const val TIMEOUT_MS = 15_000L

    /**
     * Either fine or coarse permission is enough.
     */
    fun granted(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun run(ctx: Context, speak: (String) -> Unit) {
        if (!granted(ctx)) {
            speak(ctx.getString(R.string.loc_perm))
            // The permission screen is opened after the spoken notice. A failure to start it is
            // ignored, and no location is read on this call.
            try {
                ctx.startActivity(Intent(ctx, LocationPermActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {}
            return
        }
        val lm = ctx.getSystemService(LocationManager::class.java)
        if (lm == null || !lm.isLocationEnabled) { speak(ctx.getString(R.string.loc_off)); return }
        val providers = lm.getProviders(true)
        // Each enabled provider's last fix is read and the newest by time is kept; a provider that
        // throws SecurityException is skipped. Example: a fix 90 s old is spoken at once, while
        // one 3 min old triggers a fresh request.
        val last = providers.mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: SecurityException) { null } }
            .maxByOrNull { it.time }
        if (last != null && System.currentTimeMillis() - last.time < FRESH_MS) { describe(ctx, last, speak); return }
        // GPS is preferred, then network, then the first enabled provider in the list.
        val provider = when {
            LocationManager.GPS_PROVIDER in providers -> LocationManager.GPS_PROVIDER
            LocationManager.NETWORK_PROVIDER in providers -> LocationManager.NETWORK_PROVIDER
            else -> providers.firstOrNull()
        }
        if (provider == null) {
            // With no provider to ask, a stale last fix is still spoken rather than nothing.
            if (last != null) describe(ctx, last, speak) else speak(ctx.getString(R.string.loc_unavailable))
            return
        }
        speak(ctx.getString(R.string.loc_wait))
        // Shared by the fresh-fix callback and the timeout; compareAndSet lets only the first of
        // them speak.
        val done = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        // Whichever comes first, the fresh fix or the timeout, is said; the other is dropped.
        val finish = Runnable { onLastKnownLocation(done, ctx, last, speak) }
        val listener = LocationListener { main.post(LocationRunnable(done, finish, ctx, it, speak, 1)) }
        try {
            // On API 30 and later, getCurrentLocation reports once and may report null. Older
            // versions use the deprecated single update with the listener.
            if (Build.VERSION.SDK_INT >= 30) lm.getCurrentLocation(provider, null, ctx.mainExecutor) { main.post(LocationRunnable(done, finish, ctx, it, speak, 0)) }
            else @Suppress("DEPRECATION") lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        } catch (_: SecurityException) { finish.run(); return }
        // Posted even if a fix arrives first, in which case done makes finish do nothing. On older
        // versions the pending single update is also removed here.
        main.postDelayed({
            if (Build.VERSION.SDK_INT < 30) lm.removeUpdates(listener)
            finish.run()
        }, TIMEOUT_MS)
    }

    /** The timeout: the last known fix is said (or the failure) unless a fresh one came first. */
    @JvmStatic fun onLastKnownLocation(done: AtomicBoolean, ctx: Context, last: Location?, speak: (String) -> Unit) {
        if (done.compareAndSet(false, true)) {
            if (last == null) speak(ctx.getString(R.string.loc_fail)) else describe(ctx, last, speak)
        }
    }

    /** The answer of getCurrentLocation, null when it found no fix in its own time: then [finish] runs. */
    @JvmStatic fun onTimeoutLocationFinished(done: AtomicBoolean, finish: Runnable, ctx: Context, loc: Location?, speak: (String) -> Unit) {
        if (loc == null) finish.run() else onSingleUpdateFinished(done, finish, ctx, loc, speak)
    }

    /** A fresh fix: said unless the timeout came first. */
    @JvmStatic fun onSingleUpdateFinished(done: AtomicBoolean, finish: Runnable, ctx: Context, loc: Location, speak: (String) -> Unit) {
        if (done.compareAndSet(false, true)) describe(ctx, loc, speak)
    }

    /** Says the place of [loc]; the geocoder runs off the main thread. */
    private fun describe(ctx: Context, loc: Location, speak: (String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Locale.US keeps a dot as the decimal separator; for example, latitude 1.5 is said as
            // 1.50000.
            val text = place(ctx, loc) ?: String.format(Locale.US, "%.5f, %.5f", loc.latitude, loc.longitude)
            main.post { speak(text) }
        }.start()
    }

    private fun place(ctx: Context, loc: Location): String? {
        if (!Geocoder.isPresent()) return null
        return try {
            @Suppress("DEPRECATION")
            val a = Geocoder(ctx, Locale.getDefault()).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull() ?: return null
            // The first formatted address line is used when the address has one. Otherwise street,
            // area, city, region and country are joined, with blanks dropped and repeats removed.
            // An all-blank result or any geocoder error gives null, so describe falls back to
            // coordinates.
            val parts = if (a.maxAddressLineIndex >= 0) listOf(a.getAddressLine(0))
                else listOf(a.thoroughfare, a.subLocality, a.locality, a.adminArea, a.countryName)
            parts.filterNot { it.isNullOrBlank() }.distinct().joinToString(", ").ifBlank { null }
        } catch (_: Throwable) { null }
    }
}
