package com.bralavan.screenreader.shizuku

import android.content.Context
import android.os.Bundle
import java.util.concurrent.TimeUnit

/**
 * The Shizuku user service behind [Shell]: it runs in Shizuku's process (shell uid) and executes
 * one sh command per call, giving back the exit code ("code") and the joined stdout and stderr
 * ("out").
 */
open class ShellService() : IShellService.Stub() {

    /** Shizuku calls this constructor when it can hand over a context. */
    constructor(@Suppress("UNUSED_PARAMETER") ctx: Context) : this()

    /** Starts [cmd] under `sh -c` with stderr folded into stdout. */
    protected open fun start(cmd: String): Process = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()

    override fun exec(cmd: String, timeoutMs: Int): Bundle {
        val b = Bundle()
        try {
            val p = start(cmd)
            p.outputStream.close()
            val out = StringBuilder()
            val drain = Thread(ProcessDrainTask(p, out, 0))
            drain.start()
            val done = p.waitFor(timeoutMs.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS)
            if (!done) p.destroyForcibly()
            drain.join(1000)
            b.putInt("code", if (done) p.exitValue() else -1)
            b.putString("out", synchronized(out) { out.toString() }.trim())
        } catch (e: Exception) {
            b.putInt("code", -1)
            b.putString("out", e.message ?: e.javaClass.simpleName)
        }
        return b
    }

    override fun destroy() {
        System.exit(0)
    }

    companion object {
        /** Copies the process output into [output] until the stream ends. */
        @JvmStatic
        fun readOutput(process: Process, output: StringBuilder) {
            try {
                val input = process.inputStream.reader()
                val buf = CharArray(4096)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    synchronized(output) { output.append(buf, 0, n) }
                }
            } catch (_: Exception) {}
        }
    }
}
