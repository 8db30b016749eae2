package com.privarix.app.lightning

import android.content.Context
import android.os.Build
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Offline text-to-speech through sherpa-onnx. The JNI library (taken out of the
 * sherpa-onnx .aar), the shared eSpeak-ng data and one VITS model per language
 * are downloaded, hash-checked and loaded at runtime.
 */
object LtSherpa {

    @Volatile private var loaded = false

    /** Engines cached per model id. */
    private val engines = HashMap<String, OfflineTts>()

    /** Running synths per engine, and removed engines to release when their last synth ends. */
    private val inUse = HashMap<OfflineTts, Int>()
    private val retired = HashSet<OfflineTts>()

    private fun done(tts: OfflineTts) = synchronized(this) {
        val n = (inUse[tts] ?: 1) - 1
        if (n > 0) inUse[tts] = n
        else { inUse.remove(tts); if (retired.remove(tts)) tts.release() }
    }

    /** Milliseconds the last engine lookup/creation in synth() took. */
    var lastLoadMs: Long = 0; private set

    fun root(context: Context): File = File(context.filesDir, "sherpa")

    private fun File.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        inputStream().use { s ->
            val b = ByteArray(64 * 1024)
            while (true) {
                // A read of zero is treated as the end of the stream here.
                val n = s.read(b); if (n <= 0) break
                md.update(b, 0, n)
            }
        }
        return Hex.of(md.digest())
    }

    // ------------------------------------------------------------------
    // install state
    // ------------------------------------------------------------------

    /** The library build for this device's ABIs, or null when none fits. */
    fun libSpec(): LtSherpaCatalog.Lib? = LtSherpaCatalog.lib(Build.SUPPORTED_ABIS.toList())

    private fun libFile(context: Context): File = File(root(context), "lib/libsherpa-onnx-jni.so")

    fun libInstalled(context: Context): Boolean {
        val lib = libSpec() ?: return false
        val f = libFile(context)
        // For example, a library of the right length but wrong content passes here and is rejected
        // later by load().
        return f.length() == lib.size       // size only; the hash is checked in load()
    }

    fun dataInstalled(context: Context): Boolean =
        LtSherpaCatalog.ESPEAK_DATA.all { fileOf(context, null, it).length() == it.size }

    fun modelInstalled(context: Context, m: LtSherpaCatalog.Model): Boolean =
        dataInstalled(context) && m.files.all { fileOf(context, m, it).length() == it.size }

    /** The first installed model for this language in catalog order, or null. */
    fun modelFor(context: Context, lang: String): LtSherpaCatalog.Model? =
        LtSherpaCatalog.MODELS.firstOrNull { it.lang == lang && modelInstalled(context, it) }

    /** Bytes still missing of the eSpeak data and the model's files. */
    fun needBytes(context: Context, m: LtSherpaCatalog.Model): Long {
        // A file counts as missing unless its length matches exactly; a partial or oversized file
        // adds its full catalog size.
        var dataBytes = 0L
        LtSherpaCatalog.ESPEAK_DATA.forEach {
            if (fileOf(context, null, it).length() != it.size) dataBytes += it.size
        }
        var modelBytes = 0L
        m.files.forEach {
            if (fileOf(context, m, it).length() != it.size) modelBytes += it.size
        }
        return dataBytes + modelBytes
    }

    private fun fileOf(context: Context, m: LtSherpaCatalog.Model?, f: LtSherpaCatalog.RemoteFile): File =
        if (m == null) File(root(context), f.path)            // shared espeak-ng-data
        else File(root(context), "${m.id}/${f.path}")

    fun deleteModel(context: Context, m: LtSherpaCatalog.Model) {
        // The engine is removed under the same lock engine() uses, so no synth can pick it up
        // while its files are deleted; it is released once no synth is still using it.
        synchronized(this) {
            engines.remove(m.id)?.let { if (inUse.containsKey(it)) retired.add(it) else it.release() }
        }
        File(root(context), m.id).deleteRecursively()
    }

    class BadHash(name: String) : Exception(name)

    /** Fetches the sherpa-onnx .aar and extracts the JNI library for this ABI. */
    fun downloadLib(context: Context, progress: (done: Long, of: Long) -> Unit, cancelled: () -> Boolean) {
        val lib = libSpec() ?: throw UnsupportedOperationException(
            Build.SUPPORTED_ABIS.joinToString())
        if (libInstalled(context)) return
        val aar = File(context.cacheDir, "sherpa-onnx.aar")
        var done = 0L
        try {
            fetch("https://github.com/k2-fsa/sherpa-onnx/releases/download/v1.13.8/sherpa-onnx-static-link-onnxruntime-1.13.8.aar",
                aar, 38691998L,
                "b22c3fc1b6a45666d28892bb2f7694beeb77a8362d7ebd77c1a5431ec9435471",
                { done += it; progress(done, 38691998L) }, cancelled)
            val dst = libFile(context)
            dst.parentFile?.mkdirs()
            val tmp = File("${dst.path}.part")
            ZipFile(aar).use { zip ->
                val entry = zip.getEntry(lib.entry) ?: throw BadHash(lib.entry)
                zip.getInputStream(entry).use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
            }
            // The entry is checked after extraction, so a corrupt or substituted .so never
            // replaces dst.
            if (tmp.length() != lib.size || tmp.sha256() != lib.sha256) {
                tmp.delete(); throw BadHash(dst.name)
            }
            // Writing to .part and renaming means dst only ever exists at full, checked size.
            if (!tmp.renameTo(dst)) throw IOException("rename")
        } finally {
            // The archive is deleted whether extraction succeeds or fails, so every call fetches
            // it again.
            aar.delete()              // the archive is only needed for extraction
        }
    }

    /** Fetches the shared eSpeak data and the model's files, reporting progress
     *  against needBytes(); each file is hash-checked before its rename. */
    fun downloadModel(context: Context, m: LtSherpaCatalog.Model,
                      progress: (done: Long, of: Long) -> Unit, cancelled: () -> Boolean) {
        // The total is taken before any fetch, so progress runs from zero to the bytes actually
        // missing; files skipped by fetch add nothing.
        val total = needBytes(context, m)
        var done = 0L
        LtSherpaCatalog.ESPEAK_DATA.forEach {
            fetch(it.url, fileOf(context, null, it), it.size, it.sha256,
                { n -> done += n; progress(done, total) }, cancelled)
        }
        m.files.forEach {
            fetch(it.url, fileOf(context, m, it), it.size, it.sha256,
                { n -> done += n; progress(done, total) }, cancelled)
        }
    }

    private fun fetch(url: String, dst: File, size: Long, sha256: String,
                      progress: (Long) -> Unit, cancelled: () -> Boolean) {
        // A file whose length already equals size counts as done and is neither re-downloaded nor
        // re-hashed here.
        if (dst.length() == size) return
        dst.parentFile?.mkdirs()
        val tmp = File("${dst.path}.part")
        tmp.delete()
        val md = MessageDigest.getInstance("SHA-256")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "BralaVanDroid-Lightning/1.5")
        }
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        // Cancellation is checked after each read, so the partial file stays as
                        // .part and is deleted by tmp.delete() on the next fetch of the same file.
                        if (cancelled()) throw InterruptedIOException("cancelled")
                        out.write(buf, 0, n); md.update(buf, 0, n); total += n
                        progress(n.toLong())
                        // The loop ends as soon as the count passes size, so an oversized body is
                        // cut short and then fails the size check below instead of being written
                        // out in full.
                        if (total > size) break     // stop once past the expected size
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // The hash covers exactly the bytes written to tmp, so a match means the renamed file is
        // the expected content.
        if (tmp.length() != size || Hex.of(md.digest()) != sha256) {
            tmp.delete(); throw BadHash(dst.name)
        }
        if (!tmp.renameTo(dst)) { tmp.delete(); throw IOException("rename") }
    }

    // ------------------------------------------------------------------
    // engine — System.load once, engine per model, synth via the sink
    // ------------------------------------------------------------------

    @Synchronized
    fun load(context: Context): Boolean {
        if (loaded) return true
        val lib = libSpec() ?: return false
        val f = libFile(context)
        // The library is hashed on every first load per process, because libInstalled() only
        // compares sizes.
        if (f.length() != lib.size || f.sha256() != lib.sha256) return false
        // System.load cannot be undone, so loaded is set only after it returns and later calls
        // skip straight to true.
        System.load(f.absolutePath)
        loaded = true
        return true
    }

    @Synchronized
    private fun engine(context: Context, m: LtSherpaCatalog.Model): OfflineTts =
        engines.getOrPut(m.id) {
            val vits = OfflineTtsVitsModelConfig(
                model = File(File(root(context), m.id), m.onnx).path,
                tokens = File(File(root(context), m.id), "tokens.txt").path,
                dataDir = File(root(context), "espeak-ng-data").path)
            OfflineTts(config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = vits, numThreads = 2, debug = false, provider = "cpu"),
                maxNumSentences = 1))
        }.also { inUse[it] = (inUse[it] ?: 0) + 1 }

    /**
     * Synthesizes `text` with the installed model for `lang`, passing 16-bit PCM
     * chunks to `onPcm`. `speed` is clamped to 0.5..2. `onStart(sampleRate)` is
     * called before any audio. Throws LtError(NO_KEY) when the voice or the
     * engine isn't downloaded.
     */
    fun synth(context: Context, text: String, lang: String, speed: Float,
              onStart: (sampleRate: Int) -> Unit, onPcm: (ByteArray) -> Boolean) {
        val m = modelFor(context, lang)
            ?: throw LtError(LtError.Kind.NO_KEY, "no $lang voice downloaded")
        if (!load(context)) throw LtError(LtError.Kind.NO_KEY, "engine not downloaded")
        // The timing covers only the engine lookup or creation, not the library load above.
        val t0 = System.currentTimeMillis()
        val tts = engine(context, m)
        lastLoadMs = System.currentTimeMillis() - t0
        try {
            onStart(tts.sampleRate())
            // For example, a speed of 3 is passed as 2 and 0.2 as 0.5.
            tts.generateWithCallback(text, 0, speed.coerceIn(0.5f, 2f),
                SherpaSink { s -> onPcm(LtTts.pcm16(s)) })
        } finally {
            done(tts)
        }
    }
}
