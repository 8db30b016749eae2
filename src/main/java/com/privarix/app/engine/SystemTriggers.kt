/*
 * Turns Android system broadcasts (battery, screen, headset, Bluetooth and phone state), Wi-Fi
 * network callbacks and foreground-app reports into rule events, which fire passes to
 * RuleDispatcher.dispatchSystem. start registers one broadcast receiver and a Wi-Fi
 * NetworkCallback on the application context, stop removes both, and the registered field turns
 * repeated starts into no-ops. handle compares each broadcast with remembered state so that events
 * fire on changes rather than on every broadcast. That state covers the last battery percentage,
 * plug state, call state, cached caller number, last SSID and last app. It lives in plain fields
 * read and written by the receiver, the delayed Wi-Fi task and onForegroundApp.
 */
package com.privarix.app.engine

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher

/**
 * System / hardware event source. Broadcast receivers are registered
 * dynamically and network changes via a ConnectivityManager callback.
 * Matching rules are dispatched through [RuleDispatcher.dispatchSystem].
 *
 * The Bluetooth device name/address and the caller number may be
 * unavailable without permissions — those degrade to empty values.
 */
object SystemTriggers {
    private const val TAG = "SysTriggers"

    /**
     * Application context the receiver was registered on. A non-null value means the object is
     * started, and stop needs this context to unregister.
     */
    @Volatile private var registered: Context? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null

    /**
     * -1 means no percentage has been seen yet, so the first battery broadcast only records a
     * baseline.
     */
    private var lastLevel = -1
    /**
     * Stays null until the first battery broadcast, because plug transitions are only detected
     * against a known earlier value.
     */
    private var lastPlugged: Int? = null
    private var callState = TelephonyManager.CALL_STATE_IDLE
    /**
     * Cached across phone-state broadcasts because later RINGING or IDLE broadcasts may carry no
     * number. It is cleared when the call returns to IDLE.
     */
    private var callNumber = ""
    /**
     * Set on OFFHOOK so that an IDLE after RINGING can tell a missed call from an answered one.
     */
    private var callAnswered = false
    private var lastSsid = ""
    private var lastApp: String? = null

    internal fun fire(context: Context, type: GestureType, map: Map<String, String> = emptyMap()) =
        RuleDispatcher.dispatchSystem(context, type, map)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Exceptions are logged and swallowed so one bad broadcast cannot escape onReceive.
            // The sticky flag lets handle skip the old state replayed at registration.
            try { handle(ctx, intent, isInitialStickyBroadcast) } catch (e: Exception) {
                Log.w(TAG, "event ${intent.action} failed: ${e.message}")
            }
        }
    }

    private fun handle(ctx: Context, i: Intent, sticky: Boolean) {
        when (i.action) {
            Intent.ACTION_BATTERY_CHANGED -> {
                val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Converts the raw level and scale to a percentage, e.g. level 45 with scale 50
                // gives 90. A missing level or a non-positive scale yields -1.
                val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
                if (pct != lastLevel) {
                    // Fires only when both the old and new values are valid. The first broadcast
                    // after start therefore just seeds lastLevel, and an invalid reading never
                    // produces an event.
                    if (lastLevel >= 0 && pct >= 0) {
                        fire(ctx, GestureType.SYS_BATTERY_LEVEL,
                            mapOf("level" to pct.toString(), "prevLevel" to lastLevel.toString()))
                    }
                    lastLevel = pct
                }
                val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val wasPlugged = lastPlugged
                lastPlugged = plugged
                // Fires only when charging toggles between unplugged (0) and any plugged source,
                // so switching from USB to AC is not a transition. Wireless is reported as
                // WIRELESS and everything else as WIRED; on a stop plugged is 0, so source reads
                // WIRED.
                if (wasPlugged != null && (wasPlugged == 0) != (plugged == 0)) {
                    fire(
                        ctx,
                        if (plugged != 0) GestureType.SYS_CHARGING_STARTED else GestureType.SYS_CHARGING_STOPPED,
                        mapOf("source" to if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) "WIRELESS" else "WIRED")
                    )
                }
            }
            Intent.ACTION_SCREEN_ON -> fire(ctx, GestureType.SYS_SCREEN_ON)
            Intent.ACTION_SCREEN_OFF -> fire(ctx, GestureType.SYS_SCREEN_OFF)
            Intent.ACTION_USER_PRESENT -> fire(ctx, GestureType.SYS_SCREEN_UNLOCKED)
            Intent.ACTION_HEADSET_PLUG ->
                if (!sticky) fire(
                    ctx,
                    if (i.getIntExtra("state", 0) == 1) GestureType.SYS_HEADPHONES_PLUGGED
                    else GestureType.SYS_HEADPHONES_UNPLUGGED
                )
            BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // The typed getParcelableExtra exists from API 33; older versions use the
                // deprecated untyped form.
                val dev = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Reading the address or name can throw SecurityException without the Bluetooth
                // permission. Both values then fall back to an empty string.
                val addr = try { dev?.address } catch (_: SecurityException) { null } ?: ""
                val name = try { dev?.name } catch (_: SecurityException) { null } ?: ""
                fire(
                    ctx,
                    if (i.action == BluetoothDevice.ACTION_ACL_CONNECTED)
                        GestureType.SYS_BT_CONNECTED else GestureType.SYS_BT_DISCONNECTED,
                    mapOf("btAddress" to addr, "text" to name)
                )
            }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                // The number is cached across the state changes.
                val state = i.getStringExtra(TelephonyManager.EXTRA_STATE)
                val num = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // A blank or missing number never overwrites a number already cached for this
                // call.
                if (!num.isNullOrBlank()) callNumber = num
                when {
                    state == TelephonyManager.EXTRA_STATE_RINGING -> {
                        // A fresh ring resets callAnswered. SYS_CALL_INCOMING fires on any RINGING
                        // broadcast that carries the number extra, including repeats, so one call
                        // can fire it more than once.
                        if (callState != TelephonyManager.CALL_STATE_RINGING) {
                            callAnswered = false
                            callState = TelephonyManager.CALL_STATE_RINGING
                            if (num != null) {
                                LastEvents.put(ctx, "caller" to callNumber)
                                fire(ctx, GestureType.SYS_CALL_INCOMING, mapOf("number" to callNumber))
                            }
                        } else if (num != null) {
                            LastEvents.put(ctx, "caller" to callNumber)
                            fire(ctx, GestureType.SYS_CALL_INCOMING, mapOf("number" to callNumber))
                        }
                    }
                    state == TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                        callAnswered = true
                        callState = TelephonyManager.CALL_STATE_OFFHOOK
                    }
                    state == TelephonyManager.EXTRA_STATE_IDLE -> {
                        val prev = callState
                        callState = TelephonyManager.CALL_STATE_IDLE
                        // RINGING straight to IDLE without OFFHOOK is a missed call, OFFHOOK to
                        // IDLE is an ended call, and IDLE to IDLE fires nothing.
                        if (prev == TelephonyManager.CALL_STATE_RINGING && !callAnswered)
                            fire(ctx, GestureType.SYS_CALL_MISSED, mapOf("number" to callNumber))
                        else if (prev != TelephonyManager.CALL_STATE_IDLE)
                            fire(ctx, GestureType.SYS_CALL_ENDED, mapOf("number" to callNumber))
                        // Reset so that the next call starts unanswered and with no number.
                        callAnswered = false
                        callNumber = ""
                    }
                }
            }
        }
    }

    private fun startWifi(ctx: Context) {
        // Without a ConnectivityManager no Wi-Fi events are produced.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Short delay before reading the SSID.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    lastSsid = MagicValues.wifiSsid(ctx)
                    fire(
                        ctx, GestureType.SYS_WIFI_CONNECTED,
                        mapOf("ssid" to lastSsid)
                    )
                }, 1500)
            }
            override fun onLost(network: Network) =
                fire(ctx, GestureType.SYS_WIFI_DISCONNECTED, mapOf("ssid" to lastSsid))
        }
        // netCb is kept only when registration succeeds, so stop only unregisters a callback that
        // was actually registered.
        try {
            cm.registerNetworkCallback(req, cb)
            netCb = cb
        } catch (e: Exception) {
            Log.w(TAG, "wifi callback: ${e.message}")
        }
    }

    /** App opened/closed events from foreground package changes; our own
     *  package and the [IGNORED] system packages are skipped. */
    private val IGNORED = setOf("com.android.systemui", "android")
    /**
     * Repeated reports of the same package are ignored. A change fires SYS_APP_CLOSED for the
     * previous package (skipped on the first report), then SYS_APP_LAUNCHED for the new one. Our
     * own and ignored packages return before lastApp changes, so going from app A to this app and
     * back to A fires nothing.
     */
    fun onForegroundApp(context: Context, pkg: String) {
        if (pkg == context.packageName || pkg in IGNORED || pkg == lastApp) return
        val closed = lastApp
        lastApp = pkg
        if (closed != null) fire(context, GestureType.SYS_APP_CLOSED, mapOf("app" to closed))
        fire(context, GestureType.SYS_APP_LAUNCHED, mapOf("app" to pkg))
    }

    /** Best-effort number of the call currently ringing, if known. */
    fun ringingCaller(): String? =
        if (callState == TelephonyManager.CALL_STATE_RINGING) callNumber else null

    /**
     * Synchronized with stop so concurrent calls cannot register the receiver twice. The
     * application context is used so that the registration is not tied to the caller's context.
     */
    @Synchronized
    fun start(context: Context) {
        val ctx = context.applicationContext
        if (registered != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        // From API 33 runtime receivers need an export flag, and RECEIVER_EXPORTED is passed here.
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") ctx.registerReceiver(receiver, filter)
        registered = ctx
        startWifi(ctx)
    }

    @Synchronized
    fun stop() {
        val ctx = registered ?: return
        // Failures while unregistering are ignored, so stop always clears its state and a later
        // start can register again.
        try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
        netCb?.let {
            try { ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        netCb = null
        registered = null
    }
}
