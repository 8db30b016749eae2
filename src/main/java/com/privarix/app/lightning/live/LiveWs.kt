package com.privarix.app.lightning.live

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * One WebSocket to the Live endpoint, written on a plain socket (RFC 6455: the HTTP upgrade,
 * masked client frames, ping/pong and close by hand). Every text or binary message reaches
 * [onText] as text (the Live server sends its JSON in either); the socket's end reaches
 * [onClose] once, with the close code and reason (1006 when it just broke).
 *
 * The host and port come from [target]. When the system property `app.ws.route` ("host:port")
 * is set, as the tests' outside-services stand-in does, the socket goes there instead, in plain
 * TCP, with the path `/<host><path>`, the same shape as the stand-in's routed http requests.
 */
class LiveWs(
    val target: String,
    @Volatile var onText: (String) -> Unit,
    @Volatile var onClose: (Int, String) -> Unit,
) {

    /** When the upgrade completed; 0 = not yet. */
    @Volatile var openedAt = 0L
        private set

    /** Whether the socket is upgraded and not closed. */
    @Volatile var open = false
        private set

    @Volatile private var sock: Socket? = null
    @Volatile private var out: OutputStream? = null
    private val ended = AtomicBoolean(false)
    private val closeSent = AtomicBoolean(false)

    /**
     * Connects and upgrades within [timeoutMs], then reads on a `live-ws-read` thread.
     * Throws on any failure (refused, TLS, a status other than 101, a wrong accept key).
     */
    fun connect(timeoutMs: Int) {
        val u = URI(target)
        val host = u.host ?: throw IOException("no host in $target")
        val path = (u.rawPath?.ifEmpty { null } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        val route = System.getProperty(ROUTE)?.trim()?.takeIf { it.isNotEmpty() }
        val s: Socket
        val reqPath: String
        val hostHeader: String
        if (route != null) {
            s = Socket()
            s.connect(InetSocketAddress(route.substringBeforeLast(':'), route.substringAfterLast(':').toInt()), timeoutMs)
            reqPath = "/$host$path"
            hostHeader = route
        } else {
            val tls = u.scheme.equals("wss", true)
            val port = if (u.port > 0) u.port else if (tls) 443 else 80
            val raw = Socket()
            val addr = LivePreResolver.address(host)
            raw.connect(if (addr != null) InetSocketAddress(addr, port) else InetSocketAddress(host, port), timeoutMs)
            s = if (tls) tlsOver(raw, host, port, timeoutMs) else raw
            reqPath = path
            hostHeader = if (u.port > 0) "$host:$port" else host
        }
        sock = s
        try {
            s.soTimeout = timeoutMs
            s.tcpNoDelay = true
            val o = s.getOutputStream()
            val input = BufferedInputStream(s.getInputStream())
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { RNG.nextBytes(it) })
            o.write(("GET $reqPath HTTP/1.1\r\nHost: $hostHeader\r\nUpgrade: websocket\r\n" +
                    "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .toByteArray(Charsets.UTF_8))
            o.flush()
            val head = readHead(input)
            val status = head.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: -1
            if (status != 101) throw IOException("upgrade refused: HTTP $status")
            val accept = head.drop(1).firstOrNull { it.startsWith("sec-websocket-accept:", true) }
                    ?.substringAfter(':')?.trim()
            if (accept != acceptFor(key)) throw IOException("bad Sec-WebSocket-Accept")
            s.soTimeout = 0
            out = o
            openedAt = System.currentTimeMillis()
            open = true
            Thread(LiveTask(this, 5, input), "live-ws-read").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            throw e
        }
    }

    /** Sends one text message; false when the socket is not open or the write failed. */
    fun send(text: String): Boolean = frame(1, text.toByteArray(Charsets.UTF_8))

    /** Starts the closing handshake with [code]; the read loop then ends and reports it. */
    fun close(code: Int = 1000, reason: String = "") {
        if (!open) { sock?.let { try { it.close() } catch (_: Exception) {} }; return }
        val r = reason.toByteArray(Charsets.UTF_8)
        val body = ByteArray(2 + r.size)
        body[0] = (code shr 8).toByte(); body[1] = code.toByte()
        System.arraycopy(r, 0, body, 2, r.size)
        if (closeSent.compareAndSet(false, true)) frame(8, body)
        open = false
        // The server answers a close frame; one that does not is cut off after 2 s.
        Thread({
            try { Thread.sleep(2_000) } catch (_: InterruptedException) {}
            try { sock?.close() } catch (_: Exception) {}
        }, "live-ws-close").apply { isDaemon = true }.start()
    }

    private fun frame(op: Int, payload: ByteArray): Boolean {
        val o = out ?: return false
        if (!open && op != 8) return false
        val n = payload.size
        val mask = ByteArray(4).also { RNG.nextBytes(it) }
        val buf = ByteArrayOutputStream(n + 14)
        buf.write(0x80 or op)
        when {
            n < 126 -> buf.write(0x80 or n)
            n < 65536 -> { buf.write(0x80 or 126); buf.write(n shr 8); buf.write(n and 0xFF) }
            else -> { buf.write(0x80 or 127); for (i in 7 downTo 0) buf.write(((n.toLong() shr (8 * i)) and 0xFF).toInt()) }
        }
        buf.write(mask)
        for (i in 0 until n) buf.write(payload[i].toInt() xor mask[i and 3].toInt())
        return try {
            synchronized(o) { o.write(buf.toByteArray()); o.flush() }
            true
        } catch (e: IOException) {
            end(1006, e.message ?: e.javaClass.simpleName); false
        }
    }

    /** Reads messages until the socket ends; continuation frames are joined. */
    private fun readLoop(input: InputStream) {
        val msg = ByteArrayOutputStream()
        var msgOp = 0
        try {
            while (true) {
                val b0 = input.read()
                if (b0 < 0) throw EOFException()
                val b1 = readByte(input)
                var n = (b1 and 0x7F).toLong()
                if (n == 126L) n = ((readByte(input) shl 8) or readByte(input)).toLong()
                else if (n == 127L) { n = 0; repeat(8) { n = (n shl 8) or readByte(input).toLong() } }
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { readFully(input, it) } else null
                val data = ByteArray(n.toInt()).also { readFully(input, it) }
                if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i and 3].toInt()).toByte()
                val op = b0 and 0x0F
                when (op) {
                    8 -> {
                        val code = if (data.size >= 2) ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF) else 1005
                        val reason = if (data.size > 2) String(data, 2, data.size - 2, Charsets.UTF_8) else ""
                        if (closeSent.compareAndSet(false, true)) frame(8, data.copyOf(minOf(2, data.size)))
                        end(code, reason); return
                    }
                    9 -> frame(10, data)
                    10 -> {}
                    else -> {
                        if (op != 0) { msgOp = op; msg.reset() }
                        msg.write(data)
                        if (b0 and 0x80 != 0 && (msgOp == 1 || msgOp == 2)) {
                            val text = msg.toString("UTF-8")
                            msg.reset()
                            try { onText(text) } catch (_: Throwable) {}
                        }
                    }
                }
            }
        } catch (e: IOException) {
            end(1006, if (e is EOFException) "connection ended" else e.message ?: e.javaClass.simpleName)
        }
    }

    private fun end(code: Int, reason: String) {
        if (!ended.compareAndSet(false, true)) return
        open = false
        try { sock?.close() } catch (_: Exception) {}
        try { onClose(code, reason) } catch (_: Throwable) {}
    }

    companion object {
        /** "host:port" to send every socket to in plain TCP (set by the tests' stand-in). */
        const val ROUTE = "app.ws.route"

        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private val RNG = SecureRandom()

        /** The read thread's body. */
        @JvmStatic
        fun startReadLoop(ws: LiveWs, input: BufferedInputStream) = ws.readLoop(input)

        /**
         * Warms the path to the Live host off the caller's thread: the address is resolved and
         * a TLS handshake made and dropped, so the next connect resumes the TLS session.
         * [onAbort] runs when that handshake fails.
         */
        fun prewarm(why: String, onAbort: () -> Unit = {}) {
            Thread(LiveTask(why, 6, onAbort), "live-prewarm").apply { isDaemon = true }.start()
        }

        fun runPrewarm(why: String, onAbort: () -> Unit) {
            // A routed socket is plain TCP to the stand-in: nothing to warm.
            if (!System.getProperty(ROUTE).isNullOrBlank()) return
            val host = LivePreResolver.HOST
            LivePreResolver.resolveNow(host)
            try {
                val raw = Socket()
                val addr = LivePreResolver.address(host)
                raw.connect(if (addr != null) InetSocketAddress(addr, 443) else InetSocketAddress(host, 443), 8000)
                tlsOver(raw, host, 443, 8000).close()
            } catch (e: Exception) {
                onAbort()
            }
        }

        private fun tlsOver(raw: Socket, host: String, port: Int, timeoutMs: Int): Socket {
            val t = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket
            t.sslParameters = t.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            t.soTimeout = timeoutMs
            t.startHandshake()
            return t
        }

        private fun acceptFor(key: String): String = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray(Charsets.US_ASCII)))

        /** The status line and headers, up to the blank line. */
        private fun readHead(input: InputStream): List<String> {
            val lines = ArrayList<String>()
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException("upgrade response ended")
                if (b == '\n'.code) {
                    val s = line.toString("UTF-8").trimEnd('\r')
                    line.reset()
                    if (s.isEmpty()) return lines
                    lines.add(s)
                } else line.write(b)
            }
        }

        private fun readByte(input: InputStream): Int {
            val b = input.read()
            if (b < 0) throw EOFException()
            return b
        }

        private fun readFully(input: InputStream, buf: ByteArray) {
            var off = 0
            while (off < buf.size) {
                val r = input.read(buf, off, buf.size - off)
                if (r < 0) throw EOFException()
                off += r
            }
        }
    }
}
