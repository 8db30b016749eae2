/*
 * Keeps the app's own reader service bound until the screen reader hands over a pipe, then feeds
 * each pipe's frames into the echo chain. start() puts a sink into ReaderRefService's shared
 * static fields, binds, and starts a wait thread that renews the binding. The sink records each
 * pipe, counts the connect and starts a task per pipe, and read() does that pipe's reading. The
 * binder callback, the pipe threads and the wait thread all touch the flags and counters, so they
 * are volatile. stop() clears the sink before closing the tracked pipes and unbinding, so later
 * attaches are declined and their pipes closed by the service.
 */
package com.privarix.app.lightning.live

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.bralavan.screenreader.service.MixMode
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Live's link to the screen reader's speech audio.
 *
 * Max binds its own [ReaderRefService]; the screen reader attaches a pipe
 * through it, and each pipe's frames are read on their own thread into
 * [chain].  While no pipe has arrived, a watcher thread logs a diagnosis
 * and renews the binding (unbind, short gap, bind again): every 8 s for the
 * first 6 retries, then every 30 s.
 */
internal class ReaderLink(
    private val context: Context,
    private val chain: ReaderAec.Chain,
    private val log: (String) -> Unit
) {
    @Volatile private var running = true
    @Volatile private var bound = false
    /**
     * Bumped by the sink for each accepted pipe. The wait loop stops as soon as this is nonzero.
     */
    @Volatile var connects = 0
        private set
    /**
     * Counts binding renewals and also chooses the next wait through retryDelay().
     */
    @Volatile var retries = 0
        private set
    /**
     * Audio chunks summed over all pipes for the life of the link. It is never reset.
     */
    @Volatile var chunks = 0L
        private set
    /**
     * Tracked so stop() can close every open pipe, which ends a blocked read and lets read()
     * return.
     */
    private val pipes = CopyOnWriteArrayList<ParcelFileDescriptor>()

    /**
     * n counts this pipe's chunks only, while chunks keeps the total. The finally block always
     * drops and closes the pipe. It logs only while running, so the closes done by stop() stay
     * quiet.
     */
    fun read(pfd: ParcelFileDescriptor) {
        val input = DataInputStream(BufferedInputStream(
            ParcelFileDescriptor.AutoCloseInputStream(pfd), 16384
        ))
        var n = 0L
        try {
            readFrames(input, chain) { n++; chunks++ }
        } finally {
            pipes.remove(pfd)
            try { pfd.close() } catch (_: Exception) {}
            if (running) log("live aec: reader pipe closed after $n chunks")
        }
    }

    /**
     * Reset by every bindOwn(), so the connect time and the "not connected after N s" figure count
     * from the latest bind, not the first.
     */
    @Volatile private var bindAt = 0L

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            log("live aec: reader service up in ${SystemClock.elapsedRealtime() - bindAt} ms (waiting for the screen reader to attach)")
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // not logged: the retry loop logs one line per renewal cycle
        }
    }

    /**
     * bound ends up false whether bindService returns false or throws.
     */
    private fun bindOwn(): Boolean {
        bindAt = SystemClock.elapsedRealtime()
        bound = try {
            context.bindService(
                Intent(context, ReaderRefService::class.java), conn, Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) { log("live aec: reader service bind failed ($e)"); false }
        return bound
    }

    fun diagnose(): String {
        val pm = context.packageManager
        val info = try { pm.getPackageInfo(READER, 0) } catch (_: Exception) { null }
        // A missing package, or a reader name equal to this app's own package, gives code 0.
        // Because 0 is outside 1 until MIN_READER_CODE, reason() skips the age gate.
        val code = if (info == null || READER == context.packageName) 0L
            else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // This local running is the reader's own state from MixMode, not the link's flag.
        val running = MixMode.isRunning()
        val perm = info != null && try {
            pm.checkPermission("com.bralavan.permission.LINK", READER) == PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) { false }
        val sameKey = info != null && try {
            pm.checkSignatures(context.packageName, READER) == PackageManager.SIGNATURE_MATCH
        } catch (_: Exception) { false }
        val why = reason(info != null, code, running, perm, sameKey, bound)
        return "screen reader ${if (info == null) "not installed" else "${info.versionName} ($code)"}, " +
            "${if (running) "running" else "not running"}, permission ${if (perm) "granted" else "MISSING"}, " +
            "key ${if (sameKey) "same" else "OTHER"}, service ${if (bound) "bound" else "NOT bound"}" +
            (why?.let { " -> $it" } ?: " -> the reader has not attached yet")
    }

    fun start() {
        ReaderRefService.log = log
        // Once stopped, the sink returns false, so the service closes the pipe and answers 0.
        ReaderRefService.sink = { pfd, proto ->
            if (!running) false else {
                pipes.add(pfd)
                connects++
                Thread(LiveTask(this, 0, pfd), "live-reader-in").apply { isDaemon = true }.start()
                log("live aec: reader connected (pipe, proto $proto" +
                    (if (retries > 0) ", after $retries retries" else "") + ")")
                true
            }
        }
        bindOwn()
        log("live aec: reader link up: ${diagnose()}")
        Thread({
            // until the first pipe arrives: wait, log the diagnosis, renew the binding
            while (running && connects == 0) {
                // An interrupt ends the wait thread without a log line.
                try { Thread.sleep(retryDelay(retries)) } catch (_: InterruptedException) { return@Thread }
                if (!running || connects > 0) break
                retries++
                log("live aec: reader not connected after ${(SystemClock.elapsedRealtime() - bindAt) / 1000} s " +
                    "(retry $retries): ${diagnose()}; service down/up to renew its binding")
                // bound is cleared even when unbindService throws.
                try { if (bound) context.unbindService(conn) } catch (_: Exception) {}; bound = false
                try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
                // Checked again because a pipe may have arrived during the 500 ms gap.
                if (running && connects == 0) bindOwn()
            }
        }, "live-reader-wait").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
        if (ReaderRefService.sink != null) ReaderRefService.sink = null
        for (p in pipes) try { p.close() } catch (_: Exception) {}
        pipes.clear()
        if (bound) try { context.unbindService(conn) } catch (_: Exception) {}
        bound = false
        log("live aec: reader link down (connects $connects, chunks $chunks, retries $retries)")
    }

    companion object {
        val READER = "com.bralavan.mix"
        const val MIN_READER_CODE = 198L
        const val NO_LINK_LOG_MS = 8_000L
        const val REBIND_GAP_MS = 500L
        // retry cadence: RETRY_FAST_N tries RETRY_FAST_MS apart, then RETRY_SLOW_MS
        const val RETRY_FAST_MS = 8_000L
        const val RETRY_FAST_N = 6
        const val RETRY_SLOW_MS = 30_000L

        /** Gate cascade behind diagnose(): the reason of the first failing
         *  gate, or null when every gate passes. */
        fun reason(
            installed: Boolean, code: Long, running: Boolean,
            hasPermission: Boolean, sameKey: Boolean, serviceUp: Boolean
        ) = when {
            // The gates run in order, so an unbound service hides every later failure. With the
            // service bound and the package installed, code 150 reports an old build, while code 0
            // falls through to the key check.
            !serviceUp -> "Max could not bind its own reader service"
            !installed -> "Brightleaf Screen Reader not installed"
            code in 1 until MIN_READER_CODE ->
                "Brightleaf Screen Reader build $code is older than 10.1 ($MIN_READER_CODE): no speech copy"
            !sameKey -> "Brightleaf Screen Reader is signed with another key"
            !hasPermission ->
                "Brightleaf Screen Reader does not hold the link permission (reinstall it after Max)"
            !running -> "Brightleaf Screen Reader is not running (accessibility service off)"
            else -> null
        }

        /**
         * Retries 0 to 5 wait 8 s and retry 6 onward waits 30 s. Counting the 500 ms gaps, retry 6
         * is logged about 50.5 s after start, and each later retry comes about 30.5 s apart.
         */
        fun retryDelay(retries: Int): Long = if (retries < RETRY_FAST_N) RETRY_FAST_MS else RETRY_SLOW_MS
    }
}
