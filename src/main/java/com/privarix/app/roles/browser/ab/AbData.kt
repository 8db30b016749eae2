/*
 * Holds compiled blocking indexes (arrays of 64-bit hashes), a rule list, per-key cosmetic
 * selector lists and generic selector lists, and converts them to and from a gzip-compressed
 * binary blob. write emits a magic number and version, then every field in a fixed order, and read
 * consumes them in exactly that order. Any change to one side must be mirrored on the other and
 * should bump VERSION. Each hash array and string list is prefixed by its size, with -1 meaning a
 * null list.
 */
package com.privarix.app.roles.browser.ab

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Compiled form: hash-bucket indexes + cosmetic index, stored as flat primitives in a
 * small versioned gzip blob.
 */
class AbData(
    val blockAll: LongArray,
    val block3p: LongArray,
    val blockImportant: LongArray,
    val allow: LongArray,
    val popup: LongArray,
    val rules: List<AbRule>,
    val cosmetic: Map<String, List<String>>,
    val cosmeticExcept: Map<String, List<String>>,
    val genericSimple: List<String>,
    val genericComplex: List<String>,
    val noGeneric: LongArray,
    val noCosmetic: LongArray,
    val stats: String,
) {
    fun write(out: OutputStream) {
        // use closes the whole chain, including the caller's stream, and closing the gzip stream
        // writes its trailer.
        DataOutputStream(BufferedOutputStream(GZIPOutputStream(out, 65536), 65536)).use { d ->
            d.writeInt(MAGIC); d.writeInt(VERSION)
            listOf(blockAll, block3p, blockImportant, allow, popup).forEach { a ->
                d.writeInt(a.size); a.forEach(d::writeLong)
            }
            // Each rule is its pattern, flags, types, then the incl and excl lists, either of
            // which may be null.
            d.writeInt(rules.size)
            for (r in rules) {
                d.writeUTF(r.pattern); d.writeInt(r.flags); d.writeInt(r.types)
                strs(d, r.incl); strs(d, r.excl)
            }
            map(d, cosmetic); map(d, cosmeticExcept)
            strs(d, genericSimple); strs(d, genericComplex)
            listOf(noGeneric, noCosmetic).forEach { a ->
                d.writeInt(a.size); a.forEach(d::writeLong)
            }
            // Capping at 20,000 chars keeps writeUTF under its 65,535-byte limit, since 20,000
            // chars at up to 3 bytes each is at most 60,000 bytes.
            d.writeUTF(stats.take(20_000))
        }
    }

    companion object {
        const val MAGIC = 0x46414231 // FAB1
        const val VERSION = 2
        /** FNV-1a over a char range. Zero allocation. */
        @Suppress("NOTHING_TO_INLINE")
        inline fun hash(s: CharSequence, from: Int = 0, to: Int = s.length): Long {
            // FNV-1a 64-bit offset basis and prime. Multiplication wraps silently on overflow, and
            // an empty range returns the basis unchanged.
            var h = -0x340d631b7bdddcdbL
            // Mixes in UTF-16 char codes rather than UTF-8 bytes, so non-ASCII text hashes
            // differently from byte-based FNV-1a.
            for (i in from until to) h = (h xor s[i].code.toLong()) * 0x100000001b3L
            return h
        }

        fun read(inp: InputStream): AbData =
            DataInputStream(BufferedInputStream(GZIPInputStream(inp, 65536), 65536)).use { d ->
                if (d.readInt() != MAGIC) throw IllegalArgumentException("not FAB1")
                // A wrong magic or version fails fast, and a truncated stream ends in an
                // EOFException from the DataInputStream.
                if (d.readInt() != VERSION) throw IllegalArgumentException("version")
                AbData(
                    blockAll = rLongs(d), block3p = rLongs(d), blockImportant = rLongs(d),
                    allow = rLongs(d), popup = rLongs(d),
                    rules = d.readInt().let { n ->
                        ArrayList<AbRule>(n).also { list ->
                            repeat(n) {
                                // Arguments are read left to right, matching the order that write
                                // used.
                                list += AbRule(d.readUTF(), d.readInt(), d.readInt(),
                                    rStrs(d), rStrs(d))
                            }
                        }
                    },
                    cosmetic = rMap(d), cosmeticExcept = rMap(d),
                    genericSimple = rStrs(d) ?: emptyList(), genericComplex = rStrs(d) ?: emptyList(),
                    noGeneric = rLongs(d), noCosmetic = rLongs(d),
                    stats = d.readUTF(),
                )
            }

        private fun strs(d: DataOutputStream, list: List<String>?) {
            d.writeInt(list?.size ?: -1); list?.forEach(d::writeUTF)
        } // -1 = absent

        private fun map(d: DataOutputStream, map: Map<String, List<String>>) {
            d.writeInt(map.size)
            map.forEach { (k, v) -> d.writeUTF(k); strs(d, v) }
        }
        private fun rLongs(d: DataInputStream): LongArray = LongArray(d.readInt()) { d.readLong() }
        private fun rStrs(d: DataInputStream): List<String>? {
            val n = d.readInt()
            if (n < 0) return null
            val list = ArrayList<String>(n)
            repeat(n) { list += d.readUTF() }
            return list
        }
        private fun rMap(d: DataInputStream): Map<String, List<String>> {
            val n = d.readInt()
            // A capacity of twice the entry count keeps n entries below the default 0.75 load
            // factor, so the map does not rehash while filling.
            return HashMap<String, List<String>>(n * 2).also { m ->
                repeat(n) { m[d.readUTF()] = rStrs(d) ?: emptyList() }
            }
        }
    }
}
