package com.privarix.app.lightning

import java.io.InputStream

// Reads the whole mp3 stream into memory.
internal class Mp3ReadBytes(
    private val input: InputStream,
) {
    /**
     * Holds the entire stream in memory; the stream is not closed here.
     */
    suspend fun run(): ByteArray = input.readBytes()
}
