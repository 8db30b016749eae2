/*
 * Streams speech audio, utterance text and stop markers from callers to a bound service in another
 * package, over a pipe. Callers only enqueue Items into a bounded queue, and a single background
 * thread started by init takes them in order. That thread handles the negative control types
 * (attach, close, rebind) and the type-0 bind retry itself, and writes every other item as a frame
 * on the pipe's output stream. Connection callbacks only record the binder and enqueue control
 * items, so the stream is opened and closed and bind is called only on that thread. state is a
 * readable status that changes only on transitions.
 */
package com.bralavan.screenreader.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

object ReaderSignal {
    const val PROTO = 1
    /**
     * Negative types are control items that loop consumes and never writes; type 0 is the bind
     * retry from poke. Positive types become the frame's type byte.
     */
    private const val T_ATTACH = -1
    private const val T_CLOSE = -2
    private const val T_REBIND = -3
    const val T_AUDIO = 1
    const val T_STOP = 2
    const val T_TEXT = 3

    const val ACTION = "com.privarix.app.READER_REF"
    private const val TX_ATTACH = IBinder.FIRST_CALL_TRANSACTION
    const val DESCRIPTOR = "fmd.reader.ref.v1"

    class Item(val type: Int, val utt: Int, val at: Long, val rate: Int, val fmt: Int, val ch: Int, val data: ByteArray)

    /**
     * offer drops items when 400 are pending instead of blocking the caller, and control items
     * share this capacity.
     */
    private val queue = LinkedBlockingQueue<Item>(400)
    @Volatile private var out: DataOutputStream? = null
    @Volatile private var binder: IBinder? = null
    @Volatile private var ctx: Context? = null
    @Volatile private var bound = false
    @Volatile private var started = false

    /**
     * Format used when converting audio items; begin changes it for items enqueued afterwards
     * only, since each Item captures it when created.
     */
    @Volatile private var rate = 22050
    @Volatile private var fmt = 2
    @Volatile private var ch = 1

    /**
     * Each of these throttles bind retries to one per 60 s.
     */
    @Volatile private var bindAt = 0L
    @Volatile private var lastTry = 0L
    @Volatile var connected = false
        private set
    @Volatile var state = "off"
        private set
    /**
     * Longest single enqueue seen, in nanoseconds; it is never reset.
     */
    @Volatile var offerMaxNs = 0L
        private set
    @Volatile var TARGET = "com.privarix.app"

    /**
     * Repeated calls only refresh the context, because started keeps a second thread from being
     * created.
     */
    fun init(context: Context) {
        ctx = context.applicationContext
        if (!started) {
            started = true
            // Daemon, so this never-ending loop does not keep the process alive.
            Thread({ loop() }, "fsr-ref").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY + 1
                start()
            }
        }
    }

    fun begin(rate: Int, fmt: Int, ch: Int) { this.rate = rate; this.fmt = fmt; this.ch = ch }
    fun audio(utt: String?, pcm: ByteArray?) {
        if (pcm == null || pcm.isEmpty()) return
        // While disconnected, audio is dropped, and at most once a minute a bind retry is queued.
        if (!connected) { poke(); return }
        // The utterance string is reduced to its hashCode as a frame id; null gives 0.
        offer(Item(T_AUDIO, utt?.hashCode() ?: 0, SystemClock.elapsedRealtime(), rate, fmt, ch, pcm))
    }
    fun text(utt: String) {
        if (!connected || utt.isBlank()) return
        // Truncation counts characters before UTF-8 encoding, so the payload can exceed 400 bytes.
        offer(Item(T_TEXT, 0, SystemClock.elapsedRealtime(), 0, 0, 0, utt.take(400).toByteArray(Charsets.UTF_8)))
    }
    fun stopped() {
        if (!connected) return
        offer(Item(T_STOP, 0, SystemClock.elapsedRealtime(), 0, 0, 0, ByteArray(0)))
    }

    private fun offer(c: Item) { val t0 = System.nanoTime(); queue.offer(c); val d = System.nanoTime() - t0; if (d > offerMaxNs) offerMaxNs = d }
    /**
     * lastTry starts at 0, so the first retry fires once uptime passes 60 s.
     */
    private fun poke() { val now = SystemClock.elapsedRealtime(); if (now - lastTry > 60_000L) { lastTry = now; queue.offer(Item(0, 0, now, 0, 0, 0, ByteArray(0))) } }

    private fun loop() {
        bind()
        while (true) {
            // Interruption is ignored, so the worker never exits.
            val c = try { queue.take() } catch (e: InterruptedException) { continue }
            try {
                when (c.type) {
                    T_ATTACH -> attach()
                    T_CLOSE -> {
                        if (connected) setState("Live ended (link closed)")
                        closeOut()
                    }
                    T_REBIND -> {
                        closeOut()
                        bind()
                    }
                    // The retry rebinds only if not bound and the last bind began over 60 s ago.
                    0 -> if (!bound && SystemClock.elapsedRealtime() - bindAt > 60_000L) bind()
                    else -> {
                        // Items reaching the thread with no open stream are silently discarded.
                        val o = out ?: continue
                        val pcm = if (c.type == T_AUDIO) toMono16(c.data, c.fmt, c.ch) else c.data
                        writeFrame(o, c.type, c.utt, c.at, c.rate, pcm)
                        // Flushing only when the queue is empty lets a burst share one buffered
                        // write.
                        if (queue.isEmpty()) o.flush()
                    }
                }
            } catch (e: Throwable) {
                // Any write failure closes the stream but keeps the binding, so a later T_ATTACH
                // can reopen a pipe.
                if (connected) setState("Live ended (pipe closed), waiting for the next session")
                closeOut()
            }
        }
    }

    /**
     * Flags 0 omit auto-create, so a connection arrives only when the target service is already
     * running. Any earlier binding is released first.
     */
    private fun bind() {
        val c = ctx ?: return
        bindAt = SystemClock.elapsedRealtime()
        val installed = try { c.packageManager.getPackageInfo(TARGET, 0); true } catch (e: Throwable) { false }
        if (!installed) { setState("Nova Relay Pilot not installed"); return }
        if (bound) { try { c.unbindService(conn) } catch (e: Throwable) {} ; bound = false }
        bound = try {
            c.bindService(Intent(ACTION).setPackage(TARGET), conn, 0)
        } catch (e: Throwable) { setState("bind refused (${e})"); false }
        if (bound) {
            setState("waiting for a Live session")
        } else {
            // This message is used only if no other state was set before.
            if (state == "off") setState("Pilot has no reader link (older than 8.9)")
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) { binder = b; queue.offer(Item(T_ATTACH, 0, 0, 0, 0, 0, ByteArray(0))) }
        override fun onServiceDisconnected(n: ComponentName?) { binder = null; queue.offer(Item(T_CLOSE, 0, 0, 0, 0, 0, ByteArray(0))) }
        override fun onNullBinding(n: ComponentName?) { setState("Pilot answered without a link (old Pilot?)") }
        override fun onBindingDied(n: ComponentName?) { binder = null; queue.offer(Item(T_REBIND, 0, 0, 0, 0, 0, ByteArray(0))) }
    }

    /**
     * Sends the pipe's read end with the descriptor token, PROTO and an int 1. A reply code of 1
     * keeps the write end as the frame stream. A negative code means refused, and any other code
     * means not listening.
     */
    private fun attach() {
        val b = binder ?: return
        closeOut()
        try {
            val p = ParcelFileDescriptor.createPipe()
            val data = Parcel.obtain(); val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeInt(PROTO)
                data.writeInt(1)
                p[0].writeToParcel(data, 0)
                b.transact(TX_ATTACH, data, reply, 0)
                reply.readException()
                val code = reply.readInt()
                // Our copy of the read end is closed once the transaction has passed it across.
                p[0].close()
                if (code == 1) {
                    out = DataOutputStream(ParcelFileDescriptor.AutoCloseOutputStream(p[1]).buffered(8192))
                    connected = true
                    setState("connected to Live (pipe)")
                } else {
                    p[1].close()
                    setState(if (code < 0) "REFUSED by Pilot (key?)" else "Pilot not listening")
                }
            } finally { data.recycle(); reply.recycle() }
        } catch (e: Throwable) {
            closeOut()
            setState("attach failed (${e})")
        }
    }

    private fun closeOut() {
        // connected is cleared first so producers stop enqueuing; closing the stream closes the
        // pipe's write end.
        connected = false; try { out?.close() } catch (e: Throwable) {}; out = null
    }

    private fun setState(s: String) {
        // Repeated states are skipped so the logs record transitions only.
        if (state == s) return
        state = s
        try { StallLog.note("reader ref (Pilot Live): $s") } catch (e: Throwable) {}
        try { Log.i("FsrReaderRef", s) } catch (e: Throwable) {}
    }

    /**
     * Returns 16-bit little-endian mono. fmt 4 reads floats (1.0 becomes 32767), and fmt 3 reads
     * unsigned bytes (0x80 becomes 0, 0xFF becomes 32512). Anything else is read as 16-bit
     * samples, and a trailing odd byte is ignored.
     */
    fun toMono16(src: ByteArray, fmt: Int, ch: Int): ByteArray {
        val sb = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN)
        val s = when (fmt) {
            4 -> { val fb = sb.asFloatBuffer(); ShortArray(fb.remaining()) { (fb[it] * 32767f).toInt().coerceIn(-32768, 32767).toShort() } }
            3 -> ShortArray(src.size) { ((((src[it].toInt() and 0xFF) - 128) shl 8).toShort()) }
            else -> { val b = sb.asShortBuffer(); ShortArray(b.remaining()).also { b.get(it) } }
        }
        // Stereo pairs are averaged, so 1000 and -2000 give -500, and an odd final sample is
        // dropped. Channel counts other than 2 pass through unchanged.
        val mono = if (ch == 2) ShortArray(s.size / 2) { ((s[it * 2].toInt() + s[it * 2 + 1].toInt()) / 2).toShort() } else s
        return ByteBuffer.allocate(mono.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { it.asShortBuffer().put(mono) }.array()
    }

    // Frame layout: type byte, utterance id, timestamp, sample rate, payload length, payload.
    @Throws(IOException::class)
    fun writeFrame(o: DataOutputStream, type: Int, utt: Int, at: Long, rate: Int, data: ByteArray) {
        // DataOutputStream writes big-endian, giving a 21-byte header (1+4+8+4+4). Only the low 8
        // bits of type are written.
        o.writeByte(type); o.writeInt(utt); o.writeLong(at); o.writeInt(rate); o.writeInt(data.size); o.write(data)
    }
}
