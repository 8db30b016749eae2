/*
 * Runs inside the shell-privileged process that Shizuku starts and serves two binder calls. exec
 * runs one shell command with a timeout and returns its exit code and output in a Bundle under
 * "code" and "out". startReading streams `getevent -ql` lines to a remote listener on a thread of
 * its own. Only one getevent process lives at a time: the reader field names it, and a reader
 * thread reports its end only while it is still that process. destroy ends the whole process.
 */
package com.privarix.app.shizuku

import android.os.Bundle
import android.os.Process
import android.util.Log
import com.bralavan.screenreader.shizuku.ProcessDrainTask
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Shizuku user service: runs in the process Shizuku starts for the app (shell uid), reads key
 * events with `getevent` for [ShizukuKeySource] and runs shell commands for ShizukuShell.
 */
open class KeyEventUserService : IKeyEventService.Stub() {

    @Volatile private var reader: java.lang.Process? = null
    @Volatile private var listener: IKeyEventListener? = null

    /** Starts [command] under `sh -c` with stderr folded into stdout. */
    protected open fun start(command: String): java.lang.Process =
        ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()

    override fun exec(key: String, callerUid: Int): Bundle {
        val out = Bundle()
        try {
            val p = start(key)
            val text = StringBuilder()
            // Output is drained on its own thread while waitFor runs, so a full pipe cannot stall
            // the command before the timeout.
            val pump = Thread(ProcessDrainTask(p, text, 1), "fmd-exec-out").apply { start() }
            // callerUid carries the timeout in ms that ShizukuShell asks for.
            val done = p.waitFor(callerUid.toLong().coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            if (!done) {
                // On timeout the pump gets half a second to finish. The caller sees code -1 with
                // out "timeout" instead of partial output.
                p.destroyForcibly()
                pump.join(500)
                out.putInt("code", -1)
                out.putString("out", "timeout")
                return out
            }
            pump.join(1000)
            out.putInt("code", p.exitValue())
            out.putString("out", text.toString())
        } catch (e: Exception) {
            out.putInt("code", -1)
            out.putString("out", e.message ?: e.javaClass.simpleName)
        }
        return out
    }

    override fun startReading(listener: IKeyEventListener?): Boolean {
        if (listener == null) return false
        // Stopping first keeps to one getevent process. The old reader's thread then finds reader
        // changed and stays silent.
        stopReading()
        this.listener = listener
        return try {
            val p = start("getevent -ql")
            reader = p
            thread(name = "fmd-getevent") {
                var reason = 0
                var message = ""
                try {
                    BufferedReader(InputStreamReader(p.inputStream)).use { r ->
                        while (true) {
                            val line = r.readLine() ?: break
                            listener.onKeyLine(line)
                        }
                    }
                    reason = p.waitFor()
                } catch (e: Exception) {
                    reason = -1
                    message = e.message ?: e.javaClass.simpleName
                }
                // A reader replaced by a newer startReading does not report its own end.
                if (reader === p) {
                    // stopReading clears reader before destroying the process, so a deliberate
                    // stop is silent as well. Only a getevent that ends by itself is reported.
                    reader = null
                    try { listener.onReaderExit(reason, message) } catch (_: Exception) { }
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "getevent failed", e)
            false
        }
    }

    override fun stopReading() {
        val p = reader
        reader = null
        p?.destroy()
    }

    override fun isReading(): Boolean = reader?.isAlive == true

    override fun myUid(): Int = Process.myUid()

    override fun exit() {
        // Stops reading but leaves this process up; destroy also exits it.
        stopReading()
    }

    /** Shizuku calls this (transaction 16777115) when the service is removed. */
    override fun destroy() {
        stopReading()
        System.exit(0)
    }

    companion object {
        private const val TAG = "FmdKeyService"
        private const val MAX_OUT = 64_000

        /** Copies [p]'s output into [text] as whole lines, up to [MAX_OUT] characters. */
        @JvmStatic
        fun readOutput(p: java.lang.Process, text: StringBuilder) {
            try {
                // Lines past the limit are still read and dropped, so the process is never blocked
                // on output. The limit is checked before appending, so text can end up one line
                // past it.
                p.inputStream.bufferedReader().use { r ->
                    r.forEachLine { if (text.length < MAX_OUT) text.append(it).append('\n') }
                }
            } catch (_: java.io.IOException) { }
        }
    }
}
