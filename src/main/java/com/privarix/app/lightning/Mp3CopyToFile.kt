package com.privarix.app.lightning

import java.io.File
import java.io.InputStream

// Copies the mp3 stream into the given file, returning the number of bytes written.
internal class Mp3CopyToFile(
    private val file: File,
    private val input: InputStream,
) {
    /**
     * Only the output file is closed by use; closing the input stays with the caller.
     */
    suspend fun run(): Long = file.outputStream().use { out ->
        input.copyTo(out)
    }
}
