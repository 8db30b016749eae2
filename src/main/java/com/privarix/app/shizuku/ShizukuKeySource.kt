/*
 * Bridges volume and power key presses read by a shell-privileged getevent into KeyInputHub. start
 * marks reading as wanted, and refresh binds the Shizuku user service. The connection callback
 * then starts the remote reader, and each line passes through parse. Binder, binder-death and
 * permission events come back in through the handle methods and refresh, so reading resumes or
 * stops as Shizuku appears, dies or changes its grant. Errors are kept as functions of a Context,
 * so the settings card words them in the language it shows.
 */
package com.privarix.app.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.privarix.app.R
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.data.repository.KeySourcePrefs
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.L10n
import rikka.shizuku.Shizuku

/**
 * Volume keys read through Shizuku: [KeyEventUserService] runs `getevent` with shell rights and
 * sends each line here; key lines go to [KeyInputHub.fromShizuku]. Also answers the Shizuku
 * state queries (installed, running, permission) for ShizukuShell and the settings card.
 */
object ShizukuKeySource {

    private const val TAG = "FmdShizukuKeys"
    private const val PKG = "moe.shizuku.privileged.api"
    private const val REQUEST_CODE = 4711

    /** Keys count as delivered while the last one came in within this window of reading. */
    private const val DELIVER_WINDOW_MS = 10 * 60 * 1000L

    private lateinit var app: Context
    @Volatile private var started = false
    @Volatile private var service: IKeyEventService? = null
    @Volatile private var reading = false
    /**
     * Set from elapsedRealtime on each parsed key and 0 before the first; isDeliveringKeys
     * measures against it.
     */
    @Volatile private var lastKeyAt = 0L
    @Volatile private var listenersAdded = false

    /** Last failure for the settings card, worded in the language current when it is shown. */
    @Volatile var lastError: ((Context) -> String)? = null
        private set

    /** Last raw getevent line, for the settings card ("" before the first). */
    @Volatile var lastLine: String = ""
        private set

    private val args: Shizuku.UserServiceArgs by lazy {
        // daemon(false) lets the user service end with the app. A different version number makes
        // Shizuku replace a running service started with another one.
        Shizuku.UserServiceArgs(ComponentName(app.packageName, KeyEventUserService::class.java.name))
            .daemon(false)
            .processNameSuffix("keys")
            .tag("fmd_keys")
            .debuggable(false)
            .version(15)
    }

    private val binderReceived = ShizukuBinderReceivedListener()
    private val binderDead = ShizukuBinderDeadListener()
    private val permissionResult = ShizukuPermissionResultListener()

    private val keyListener = object : IKeyEventListener.Stub() {
        override fun onKeyLine(line: String) {
            lastLine = line
            parse(line)
        }

        override fun onReaderExit(reason: Int, message: String?) {
            reading = false
            // The exit reason is the getevent exit code, or -1 when reading threw, in which case
            // the exception message is shown.
            lastError = if (message.isNullOrBlank()) { c -> s(c, R.string.shz_getevent_exit) + " ($reason)" }
            else { c -> s(c, R.string.shz_getevent_exit_msg) + ": $message" }
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A dead or missing binder leaves service null, so isReading stays false and a later
            // refresh binds again.
            val svc = if (binder != null && binder.pingBinder()) IKeyEventService.Stub.asInterface(binder) else null
            service = svc
            if (svc == null) { lastError = { c -> s(c, R.string.shz_no_response) }; return }
            try {
                // The remote side stops any earlier reader first, so a repeat connection does not
                // double the key stream.
                reading = svc.startReading(keyListener)
                lastError = if (reading) null else { c -> s(c, R.string.shz_getevent_start_failed) }
            } catch (e: Exception) {
                reading = false
                val why = e.message ?: e.javaClass.simpleName
                lastError = { c -> s(c, R.string.shz_reader_failed) + ": " + why }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            reading = false
        }
    }

    /** Registers the Shizuku listeners once; called from Application start. */
    fun init(context: Context) {
        if (!::app.isInitialized) app = context.applicationContext
        if (listenersAdded) return
        listenersAdded = true
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionResult)
    }

    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(PKG, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        // Sui and other Shizuku servers are not the Shizuku app, but hand out the binder too.
        Shizuku.pingBinder()
    }

    fun isRunning(): Boolean = Shizuku.pingBinder()

    fun isPreV11(): Boolean = isRunning() && Shizuku.isPreV11()

    /**
     * checkSelfPermission is asked only after the binder answers and the server is v11 or newer;
     * the short circuit skips it otherwise.
     */
    fun isGranted(): Boolean = isRunning() && !Shizuku.isPreV11() &&
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    /**
     * The flag alone can outlive the remote process; the ping confirms the binder still answers.
     */
    fun isReading(): Boolean = reading && service?.asBinder()?.pingBinder() == true

    /** Reading, and a key line came in lately, so the accessibility keys can stand aside. */
    fun isDeliveringKeys(): Boolean =
        isReading() && lastKeyAt != 0L && SystemClock.elapsedRealtime() - lastKeyAt < DELIVER_WINDOW_MS

    /** The chosen key source uses Shizuku and Shizuku can serve it. */
    fun wantsToRun(context: Context): Boolean =
        KeySourcePrefs(context).fastMode != KeySourceMode.ACCESSIBILITY_ONLY && isGranted()

    /** Asks Shizuku for its permission; returns the text to show. */
    fun requestPermission(context: Context): String {
        init(context)
        // Checks run in order of need: no answering binder, then too old a server, then an
        // existing grant, then a refusal the code treats as final, and only then a new request,
        // whose answer comes through handlePermissionResult.
        if (!isRunning()) return s(context, if (isInstalled(context)) R.string.shz_not_running else R.string.shz_not_installed)
        if (Shizuku.isPreV11()) return s(context, R.string.shz_too_old)
        if (isGranted()) { refresh(); return s(context, R.string.shz_ready) }
        if (Shizuku.shouldShowRequestPermissionRationale()) return s(context, R.string.shz_denied_forever)
        return try {
            Shizuku.requestPermission(REQUEST_CODE)
            s(context, R.string.shz_need_permission)
        } catch (e: Exception) {
            val why = e.message ?: e.javaClass.simpleName
            lastError = { c -> s(c, R.string.shz_request_failed) + ": " + why }
            s(context, R.string.shz_request_failed)
        }
    }

    /** Starts reading (from the foreground service). */
    fun start(context: Context) {
        init(context)
        // Set before refresh, since refresh returns at once while started is false.
        started = true
        refresh()
    }

    /** Binds the user service when reading is wanted and possible; unbinds when it is not. */
    fun refresh() {
        if (!::app.isInitialized) return
        if (!started) return
        if (!wantsToRun(app)) {
            // Losing the grant or switching to accessibility-only tears down a running reader.
            if (service != null) unbind()
            if (isRunning() && !isGranted()) lastError = { c -> s(c, R.string.shz_need_permission) }
            return
        }
        // Already reading means already bound with a live reader, so no second bind is made.
        if (isReading()) return
        try {
            // Binding is asynchronous: reading starts in onServiceConnected, not here.
            Shizuku.bindUserService(args, connection)
        } catch (e: Throwable) {
            val why = e.message ?: e.javaClass.simpleName
            lastError = { c -> s(c, R.string.shz_bind_failed, why) }
        }
    }

    fun stop() {
        // Cleared first so later binder or permission events no longer rebind.
        started = false
        unbind()
    }

    private fun unbind() {
        try { service?.stopReading() } catch (_: Exception) { }
        // remove set to true has Shizuku drop the user service, which calls its destroy and ends
        // that process.
        try { Shizuku.unbindUserService(args, connection, true) } catch (_: Throwable) { }
        service = null
        reading = false
    }

    @JvmStatic
    fun handleBinderReceived() {
        Log.i(TAG, "binder received")
        refresh()
    }

    @JvmStatic
    fun handleBinderDead() {
        // Nothing rebinds here. A new binder brings handleBinderReceived, whose refresh binds
        // again.
        service = null
        reading = false
        lastError = { c -> s(c, R.string.shz_died) }
    }

    @JvmStatic
    fun handlePermissionResult(requestCode: Int, grantResult: Int) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_CODE) return
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            lastError = null
            refresh()
        } else {
            lastError = { c -> s(c, R.string.shz_revoked) }
            unbind()
        }
    }

    /** `/dev/input/event2: EV_KEY       KEY_VOLUMEDOWN       DOWN` → a key for the hub. */
    private fun parse(line: String) {
        // Example: the line in the comment above becomes EV_KEY, KEY_VOLUMEDOWN and DOWN, because
        // substringAfter drops the device path. A line with no colon is split whole.
        val parts = line.substringAfter(':').trim().split(Regex("\\s+"))
        if (parts.size < 3 || parts[0] != "EV_KEY") return
        val code = when (parts[1]) {
            "KEY_VOLUMEUP" -> KeyEvent.KEYCODE_VOLUME_UP
            "KEY_VOLUMEDOWN" -> KeyEvent.KEYCODE_VOLUME_DOWN
            "KEY_POWER" -> KeyEvent.KEYCODE_POWER
            else -> return
        }
        val down = when (parts[2]) {
            "DOWN" -> true
            "UP" -> false
            else -> return // REPEAT: the detector times holds itself
        }
        // elapsedRealtime keeps counting through deep sleep, so the ten-minute delivery window
        // includes time asleep. The hub gets uptimeMillis, the clock that KeyEvent times use.
        lastKeyAt = SystemClock.elapsedRealtime()
        KeyInputHub.fromShizuku(app, code, down, SystemClock.uptimeMillis())
    }

    private fun s(context: Context, id: Int, vararg args: Any): String = L10n.str(context, id, *args)
}
