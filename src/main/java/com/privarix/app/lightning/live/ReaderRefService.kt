package com.privarix.app.lightning.live

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.DataInputStream

/**
 * Max's end of the reader handshake.
 *
 * The screen reader binds this service and sends [TX_ATTACH] with the
 * [DESCRIPTOR] interface, a protocol number and a pipe.  Only [READER]
 * signed with our key is trusted; a trusted pipe goes to the current
 * [sink], and the reply carries the [answer].
 */
internal class ReaderRefService : Service() {

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?,
                                flags: Int): Boolean {
            // Only the first call code is handled; others fall to the base Binder, which also
            // answers the platform's ping and dump calls.
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            val uid = Binder.getCallingUid()
            // enforceInterface throws on a wrong descriptor, which counts as untrusted; nothing
            // more is read from an untrusted parcel.
            val trusted = try { data.enforceInterface(DESCRIPTOR); trusted(uid) } catch (_: Exception) { false }
            val proto = if (trusted) data.readInt() else 0
            val pfd: ParcelFileDescriptor? =
                if (trusted && data.readInt() != 0) ParcelFileDescriptor.CREATOR.createFromParcel(data)
                else null
            // Reading the volatile sink once keeps a concurrent stop() from changing the consumer
            // between the check and the call.
            val consumer = sink
            val taken = if (pfd != null && consumer != null) try { consumer(pfd, proto) } catch (_: Exception) { false }
                else false
            // Untaken pipes are closed here, since no other code keeps a reference to them.
            if (!taken) try { pfd?.close() } catch (_: Exception) {}
            val answer = answer(trusted, pfd != null, taken)
            val outcome = when (answer) {
                1 -> "connected (pipe)"
                0 -> "not taken (Live not listening)"
                else -> "REFUSED (not the screen reader / other key)"
            }
            val line = "live aec: reader attach uid=$uid proto=$proto -> $outcome"
            log?.invoke(line)
            Log.i("FmdReaderRef", line)
            // The reply still succeeds with a refused or declined answer, so the caller sees -1 or
            // 0 rather than an exception.
            reply?.writeNoException()
            reply?.writeInt(answer)
            return true
        }
    }

    // the caller's uid must belong to READER, and READER must carry our signature
    private fun trusted(uid: Int): Boolean = try {
        val peers = packageManager.getPackagesForUid(uid)
        // Checking both the uid's package list and the signature means a same-key app under
        // another uid, or another app named READER, is refused.
        peers != null && READER in peers && packageManager.checkSignatures(packageName, READER) == PackageManager.SIGNATURE_MATCH
    } catch (_: Exception) { false }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Log.i("FmdReaderRef", "service up")
    }

    override fun onDestroy() {
        Log.i("FmdReaderRef", "service down")
        super.onDestroy()
    }

    /**
     * Only binding is meant to keep this service alive, so a start request is not redelivered
     * after the process dies.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        const val ACTION = "com.privarix.app.READER_REF"
        val READER = "com.bralavan.mix"
        const val DESCRIPTOR = "fmd.reader.ref.v1"
        const val TX_ATTACH = 1
        @Volatile
        var log: ((String) -> Unit)? = null
        // the single consumer of attached pipes; returns whether it took the pipe
        @Volatile
        var sink: ((ParcelFileDescriptor, Int) -> Boolean)? = null

        // -1 = refused, 0 = pipe not taken (it gets closed), 1 = attached
        fun answer(trusted: Boolean, hasPipe: Boolean, taken: Boolean): Int =
            if (!trusted) -1 else if (hasPipe && taken) 1 else 0

        // Selftest consumer: reads the pipe into [chain] on its own thread and
        // logs every 20th audio chunk with the reference state.
        internal fun selfTestSink(chain: ReaderAec.Chain): (ParcelFileDescriptor, Int) -> Boolean = { pfd, proto ->
            Log.i("FmdReaderRef", "selftest: pipe taken (proto $proto)")
            Thread(LiveTask(pfd, chain), "reader-selftest").start()
            true
        }

        /** The self test's pipe reader: every 20th audio chunk is logged with the reference state. */
        @JvmStatic
        fun selfTestPipe(pfd: ParcelFileDescriptor, chain: ReaderAec.Chain) {
            // Lives in this thread only; the counter starts at 1, so logging runs on chunks 1,
            // 21, 41 and so on.
            var n = 0
            readFrames(DataInputStream(BufferedInputStream(
                ParcelFileDescriptor.AutoCloseInputStream(pfd), 16384
            )), chain) {
                n++
                if (n % 20 == 1) {
                    Log.i("FmdReaderRef",
                        "selftest: $n audio chunks, ref ${chain.ref.active(SystemClock.elapsedRealtime() * 16)}")
                }
            }
            Log.i("FmdReaderRef", "selftest: pipe closed after $n audio chunks")
        }
    }
}
