/*
 * Runs shell commands in a Shizuku-hosted user service, binding on demand and dropping the binding
 * after two idle minutes. exec serializes callers with a mutex, cancels any scheduled unbind,
 * obtains a live binder through connect, runs the command on the IO dispatcher and then
 * reschedules the unbind. connect checks availability, reuses a cached binder that still answers
 * ping, or else binds on the main thread and waits for the connection callback to complete a
 * shared deferred. The service, bound flag and pending deferred are shared by exec, the connection
 * callbacks and the idle runnable.
 */
package com.privarix.app.system

import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.privarix.app.R
import com.privarix.app.shizuku.IKeyEventService
import com.privarix.app.shizuku.KeyEventUserService
import com.privarix.app.shizuku.ShizukuKeySource
import com.privarix.app.util.L10n
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import rikka.shizuku.Shizuku

/**
 * Runs shell commands through the Shizuku user service.
 */
object ShizukuShell {

    private const val TAG = "FmdShell"
    private const val BIND_TIMEOUT_MS = 10_000L
    private const val IDLE_UNBIND_MS = 2 * 60 * 1000L

    @Volatile private var service: IKeyEventService? = null
    @Volatile private var bound = false
    @Volatile private var pending: CompletableDeferred<IKeyEventService?>? = null
    private val mutex = Mutex()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set from the first connect call; args reads it lazily, and args is used only from connect
     * or, once bound is true, from idleUnbind.
     */
    private lateinit var app: Context

    data class Result(val code: Int, val out: String) { val ok get() = code == 0 }

    class Unavailable(message: String) : Exception(message)

    private val args: Shizuku.UserServiceArgs by lazy {
        Shizuku.UserServiceArgs(
            android.content.ComponentName(app.packageName, KeyEventUserService::class.java.name)
        )
            .daemon(false)
            .processNameSuffix("shell")
            .tag("fmd_shell")
            .debuggable(false)
            .version(15)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName?, binder: IBinder?) {
            // A dead or null binder completes the waiter with null, so connect throws Unavailable
            // at once instead of waiting out the timeout.
            val s = if (binder != null && binder.pingBinder())
                IKeyEventService.Stub.asInterface(binder) else null
            service = s
            pending?.complete(s)
        }
        override fun onServiceDisconnected(name: android.content.ComponentName?) {
            service = null
            bound = false
            pending?.complete(null)
        }
    }

    /** Reason string if execution is not currently possible, else null. */
    fun unavailableReason(context: Context): String? {
        fun s(id: Int) = L10n.str(context, id)
        // Checks run in this order and the first failure decides the message.
        if (!ShizukuKeySource.isRunning())
            return s(
                if (ShizukuKeySource.isInstalled(context)) R.string.sys_err_shizuku_not_running
                else R.string.sys_err_shizuku_not_installed
            )
        if (ShizukuKeySource.isPreV11())
            return s(R.string.shz_too_old)
        if (!ShizukuKeySource.isGranted())
            return s(R.string.sys_err_shizuku_not_granted)
        return null
    }

    /**
     * Execute [command] through the user service with a timeout of [timeoutMs]. Throws [Unavailable] when
     * the shell can't be reached; per-command failures (non-zero [Result.code] / exception) are
     * returned as a [Result]. Auto-unbinds when idle.
     */
    suspend fun exec(context: Context, command: String, timeoutMs: Int = 8000): Result =
        mutex.withLock {
            main.removeCallbacks(idleUnbind)
            try {
                val s = connect(context)
                val r = withContext(Dispatchers.IO) { s.exec(command, timeoutMs) }
                // A null bundle or a missing code key gives -1; output is trimmed, so a bundle
                // with code 0 and out "ok\n" becomes Result(0, "ok").
                val out = Result(r?.getInt("code", -1) ?: -1, r?.getString("out").orEmpty().trim())
                Log.i(TAG, "exec [$command] -> ${out.code} ${out.out.take(200)}")
                out
            } catch (e: Unavailable) {
                // Setup failures propagate to the caller, while any other exception becomes a -1
                // Result; a bind timeout lands in that second group.
                throw e
            } catch (e: Exception) {
                // Dropping the cached binder makes the next call reconnect.
                service = null
                Result(-1, e.message ?: e.javaClass.simpleName)
            } finally {
                // Runs after failures too, so the unbind fires two minutes after the latest call.
                main.postDelayed(idleUnbind, IDLE_UNBIND_MS)
            }
        }

    private suspend fun connect(context: Context): IKeyEventService {
        if (!::app.isInitialized) app = context.applicationContext
        unavailableReason(context)?.let { throw Unavailable(it) }

        // A cached binder is reused only while it still responds to ping.
        service?.let { if (it.asBinder().pingBinder()) return it }
        val holder = CompletableDeferred<IKeyEventService?>()
        // Published before binding so the connection callback can complete this waiter.
        pending = holder
        withContext(Dispatchers.Main) {
            try {
                Shizuku.bindUserService(args, connection)
                bound = true
            } catch (e: Throwable) {
                bound = false
                throw Unavailable(
                    L10n.str(context, R.string.shz_bind_failed, e.message ?: e.javaClass.simpleName)
                )
            }
        }
        val s = withTimeout(BIND_TIMEOUT_MS) { holder.await() }
        pending = null
        return s ?: throw Unavailable(L10n.str(context, R.string.shz_no_response))
    }

    private val idleUnbind = Runnable {
        try {
            // The binding is removed only if a bind succeeded; errors are ignored and the cached
            // state is reset regardless.
            if (bound) Shizuku.unbindUserService(args, connection, true)
        } catch (_: Throwable) {
        }
        bound = false
        service = null
    }

    /** POSIX single-quote [s] for safe embedding in a sh command. */
    fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
