/*
 * Turns bytes into a string of two hex characters per byte.
 */
package com.privarix.app.lightning

/** Lower-case hex of bytes, as checksums are written. */
object Hex {
    fun of(bytes: ByteArray): String = buildString(bytes.size * 2) {
        // Masking with 0xff turns byte -1 into 255, giving "ff" rather than "ffffffff"; byte 10
        // gives "0a".
        for (b in bytes) append("%02x".format(b.toInt() and 0xff))
    }
}
