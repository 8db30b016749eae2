/*
 * Turns a template APK into a per-rule APK. patchApk loads every zip entry into memory, keeping
 * order and compression method, rewrites the binary AndroidManifest.xml and writes a new zip that
 * is still unsigned. The manifest is patched in two passes: replaceStrings swaps whole string-pool
 * entries for the template package and label, then replaceInt swaps the template versionCode bytes
 * in place. sign then hands the bytes to apksig with the caller's key, so patchApk must run first.
 * pkgFor builds the package name that patchApk's prefix check expects.
 */
package com.privarix.app.shortcuts

import com.android.apksig.ApkSigner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Binary-APK patcher. Builds a per-rule As-App from a template APK by rewriting the
 * binary manifest (package name, label and versionCode); every other zip entry is
 * copied unchanged.
 */
object AsAppBuilder {
    const val TEMPLATE_PKG = "com.privarix.sr.tmpl"
    const val TEMPLATE_LABEL = "FMD_LABEL_PLACEHOLDER_0000"
    const val MAX_LABEL = 60
    const val TEMPLATE_VERSION = 987654321
    const val PKG_PREFIX = "com.privarix.sr.r"

    /**
     * The rule id is written in base 36 after the prefix, e.g. ruleId 100 gives "2s" and so
     * "com.privarix.sr.r2s".
     */
    fun pkgFor(ruleId: Long) = PKG_PREFIX + ruleId.toString(36)

    /** Patches the template's manifest for one rule and returns the unsigned APK bytes. */
    fun patchApk(template: ByteArray, pkg: String, label: String, versionCode: Int): ByteArray {
        // The 17-char prefix must be followed by at least one char and the whole name may be at
        // most 60 chars, so lengths 18 to 60 pass.
        require(pkg.startsWith(PKG_PREFIX) && pkg.length in (PKG_PREFIX.length + 1)..60) { "bad pkg" }
        // CR and LF become spaces and the label is cut to 60 UTF-16 chars; a label that is only
        // whitespace is rejected below.
        val cleanLabel = label.trim().replace('\n', ' ').replace('\r', ' ').take(MAX_LABEL)
        require(cleanLabel.isNotBlank()) { "bad label" }
        require(versionCode in 1..1_000_000_000) { "bad version" }

        // 1) parse + patch the binary manifest
        val entries = ZipInputStream(template.inputStream()).use { zin ->
            val m = LinkedHashMap<String, Pair<ByteArray, Int>>()
            // Reads every entry fully into memory; a repeated entry name overwrites the earlier
            // data but keeps the first position, since LinkedHashMap keeps insertion order when a
            // key is put again.
            while (true) {
                val e = zin.nextEntry ?: break
                m[e.name] = zin.readBytes() to e.method
                zin.closeEntry()
            }
            m
        }
        // Only the exact root entry name counts; a template without it fails here.
        val axml = entries["AndroidManifest.xml"]?.first ?: error("no manifest")
        // Strings are replaced first because that rebuild changes sizes and offsets; replaceInt
        // then scans the rebuilt bytes and fails if the new strings also contain the version's
        // four bytes, since that gives a second match.
        val patchedAxml = replaceInt(
            replaceStrings(axml, mapOf(TEMPLATE_PKG to pkg, TEMPLATE_LABEL to cleanLabel)),
            TEMPLATE_VERSION, versionCode
        )

        // 2) rewrite the zip (same order, same method; STORED entries recomputed size/crc)
        entries["AndroidManifest.xml"] = patchedAxml to 0
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            for ((name, pm) in entries) {
                val (data, method) = pm
                // Entries with method 8 (DEFLATED) are recompressed by ZipOutputStream, which
                // fills in their sizes and CRC itself.
                val e = ZipEntry(name); e.method = method
                if (method == 0) {                  // STORED ⇒ must declare size/crc up front
                    e.size = data.size.toLong(); e.compressedSize = data.size.toLong()
                    e.crc = CRC32().also { it.update(data) }.value
                }
                zos.putNextEntry(e); zos.write(data); zos.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Android binary-XML string-pool entry replacement (decoded chars == match, enforced). */
    fun replaceStrings(axml: ByteArray, repl: Map<String, String>): ByteArray {
        // The file must start with an XML chunk (type 0x0003), and the string pool chunk (type
        // 0x0001) must sit right after that 8-byte header at offset 8; 36 bytes covers both
        // headers.
        require(axml.size >= 36 && axml.leShort(0) == 0x0003 && axml.leShort(8) == 0x0001) { "bad AXML" }
        // Pool header fields, relative to the pool chunk: header size, chunk size, then the string
        // count at +8, style count at +12, flags at +16 and string data start at +20.
        val sp = 8; val headerSize = axml.leShort(sp + 2); val totalSize = axml.leInt(sp + 4)
        val poolOff = sp + headerSize
        val sc = axml.leInt(sp + 8); val stc = axml.leInt(sp + 12)
        val flags = axml.leInt(sp + 16); val strStart = axml.leInt(sp + 20)
        // Only UTF-16 pools (flag 0x100 clear) that are unsorted (flag 0x01 clear) and have no
        // styles are handled, which lets the rebuild below drop style data and write plain UTF-16.
        require(stc == 0 && flags and 0x100 == 0 && flags and 0x01 == 0) { "unsupported string pool" }
        val offs = IntArray(sc) { axml.leInt(poolOff + it * 4) }
        val strings = Array(sc) { i ->
            val d = sp + strStart + offs[i]
            // Each string is a 16-bit length in UTF-16 units followed by that many little-endian
            // units.
            val len = axml.leShort(d)
            CharArray(len) { index -> axml.leShort(d + 2 + index * 2).toChar() }.concatToString()
        }
        for (key in repl.keys) {
            // Each key must equal a whole pool entry; the error lists every decoded string to show
            // what the template holds.
            require(key in strings) { "template missing \"$key\"; have=${strings.toList()}" }
        }
        // Every entry equal to a key is replaced, so a template string that appears more than once
        // changes in all places.
        val values = strings.mapIndexed { i, s -> repl[s] ?: s }

        val blob = ByteArrayOutputStream(); val newOffs = IntArray(sc)
        // Each string becomes its length, its units and a zero terminator, e.g. "ab" takes 2 + 4 +
        // 2 = 8 bytes; its offset is the blob size before it.
        for (i in 0 until sc) {
            newOffs[i] = blob.size()
            val s = values[i]; blob.putShort(s.length)
            for (c in s) blob.putShort(c.code)   // surrogate pairs split identically (decoded chars match)
            blob.putShort(0)
        }
        // Chunk sizes must stay multiples of 4, so the string data is zero-padded.
        while (blob.size() % 4 != 0) blob.write(0)
        val blobArr = blob.toByteArray()

        // With no styles there is no style offset table, so string data starts right after the
        // pool header and one 4-byte offset per string; e.g. a 28-byte header and 10 strings give
        // 68.
        val newStrStart = headerSize + sc * 4
        val newPoolSize = newStrStart + blobArr.size
        // Everything past the old pool chunk is kept byte for byte; it refers to strings by index,
        // and the indices do not change.
        val tail = axml.copyOfRange(sp + totalSize, axml.size)     // resource map + everything after the pool
        val body = ByteArray(8 + newPoolSize + tail.size)
        // Writes the file header (XML type, header size 8, total size), then the pool header with
        // the new chunk size, style count 0, the original flags, the new string start and a styles
        // start of 0.
        body.putShortA(0, 0x0003); body.putShortA(2, 0x0008); body.putIntA(4, body.size)
        body.putShortA(8, 0x0001); body.putShortA(10, headerSize); body.putIntA(12, newPoolSize)
        body.putIntA(16, sc); body.putIntA(20, 0); body.putIntA(24, flags)
        body.putIntA(28, newStrStart); body.putIntA(32, 0)
        for (i in 0 until sc) body.putIntA(poolOff + i * 4, newOffs[i])
        // 36 - 28 is 8, so the blob lands at the pool start plus newStrStart, e.g. 8 + 68 = 76.
        blobArr.copyInto(body, 36 + newStrStart - 28)
        tail.copyInto(body, body.size - tail.size)
        return body
    }

    /** Replaces the single little-endian occurrence of [oldV] with [newV]; same width ⇒ all AXML offsets stay valid. */
    fun replaceInt(data: ByteArray, oldV: Int, newV: Int): ByteArray {
        var found = -1
        // The value is widened to unsigned and split least significant byte first; 987654321 is
        // 0x3ADE68B1, so the scan looks for B1 68 DE 3A.
        val n = oldV.toLong() and 0xFFFFFFFFL
        val bytes = intArrayOf((n and 0xFF).toInt(), ((n shr 8) and 0xFF).toInt(), ((n shr 16) and 0xFF).toInt(), ((n shr 24) and 0xFF).toInt())
        // Every byte offset across the whole file is tried, whether aligned or not.
        for (i in 0 until data.size - 3) if (data[i].toInt() and 0xFF == bytes[0]
            && data[i+1].toInt() and 0xFF == bytes[1] && data[i+2].toInt() and 0xFF == bytes[2] && data[i+3].toInt() and 0xFF == bytes[3]) {
            // A second match aborts, since there would be no single place to patch.
            require(found < 0) { "versionCode appears more than once" }
            found = i
        }
        require(found >= 0) { "versionCode $oldV not in template" }
        val out = data.copyOf()
        // The new value overwrites the same four bytes, little-endian, in a copy, so nothing
        // shifts and the input array stays unchanged.
        out[found] = (newV and 0xFF).toByte(); out[found+1] = ((newV shr 8) and 0xFF).toByte()
        out[found+2] = ((newV shr 16) and 0xFF).toByte(); out[found+3] = ((newV shr 24) and 0xFF).toByte()
        return out
    }

    /** Signs with the v1, v2 and v3 schemes (no v4) via a temporary unsigned file next to [outFile]. */
    fun sign(unsigned: ByteArray, key: PrivateKey, cert: X509Certificate, outFile: File): File {
        // The unsigned bytes go to a sibling file named after outFile plus ".u", which the finally
        // block deletes whether signing succeeds or throws.
        val tmp = File(outFile.parentFile, outFile.name + ".u"); tmp.writeBytes(unsigned)
        try {
            // apksig uses the signer name "FMD" in the names of the v1 signature files under
            // META-INF.
            val signer = ApkSigner.SignerConfig.Builder("FMD", key, listOf(cert)).build()
            ApkSigner.Builder(listOf(signer))
                .setInputApk(tmp).setOutputApk(outFile)
                .setV1SigningEnabled(true).setV2SigningEnabled(true).setV3SigningEnabled(true).setV4SigningEnabled(false)
                .setMinSdkVersion(24).build().sign()
        } finally { tmp.delete() }
        return outFile
    }

    /**
     * Unsigned 16-bit little-endian read; the masks stop each byte from sign-extending.
     */
    private fun ByteArray.leShort(d: Int) = (this[d].toInt() and 0xFF) or ((this[d + 1].toInt() and 0xFF) shl 8)
    /**
     * The high half is shifted into bits 16 to 31, so values at or above 0x80000000 come out
     * negative.
     */
    private fun ByteArray.leInt(d: Int) = leShort(d) or (leShort(d + 2) shl 16)
    private fun ByteArray.putShortA(d: Int, v: Int) { this[d] = (v and 0xFF).toByte(); this[d + 1] = ((v ushr 8) and 0xFF).toByte() }
    private fun ByteArray.putIntA(d: Int, v: Int) { putShortA(d, v); putShortA(d + 2, v ushr 16) }
    private fun ByteArrayOutputStream.putShort(v: Int) { write(v and 0xFF); write((v ushr 8) and 0xFF) }
}
