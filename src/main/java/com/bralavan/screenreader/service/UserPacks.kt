package com.bralavan.screenreader.service

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Sound packs made by the user from audio files: a file named after an earcon kind (for example
 * focus.ogg) becomes that kind's sound. A pack lives in files/user_packs/<id>/ and is selected
 * with the sound_pack setting [key] (id).
 */
object UserPacks {
    private const val TAG = "FSR.UserPacks"
    private const val PREFIX = "user:"
    private const val MAX_DEPTH = 3

    /** One audio file offered for a pack. */
    class Src(val uri: Uri, val name: String) {
        /** The earcon kind this file stands for, from its name without extension, or -1. */
        val kind: Int get() = Sounds.KINDS.indexOf(name.substringBeforeLast('.').lowercase(Locale.ROOT))
    }

    /** Outcome of [save]: the pack id and how many of the offered files became sounds. */
    class Result(val id: String, val name: String, val used: Int, val offered: Int)

    fun key(id: String): String = PREFIX + id

    fun isUser(key: String): Boolean = key.startsWith(PREFIX)

    private fun dir(c: Context): File = File(c.filesDir, "user_packs")

    /** The pack's file for [kind] (a name from [Sounds.KINDS]), or null if the pack has none. */
    fun fileFor(c: Context, key: String, kind: String): File? {
        val pack = File(dir(c), key.removePrefix(PREFIX))
        return pack.listFiles()?.firstOrNull { it.isFile && it.name.substringBeforeLast('.') == kind }
    }

    /** Audio files in the picked folder and its subfolders. */
    fun fromTree(c: Context, tree: Uri): List<Src> {
        val out = ArrayList<Src>()
        runCatching { walk(c, tree, DocumentsContract.getTreeDocumentId(tree), 0, out) }
            .onFailure { Log.w(TAG, "tree", it) }
        return out
    }

    private fun walk(c: Context, tree: Uri, docId: String, depth: Int, out: ArrayList<Src>) {
        if (depth > MAX_DEPTH) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        c.contentResolver.query(children, cols, null, null, null)?.use {
            while (it.moveToNext()) {
                val id = it.getString(0) ?: continue
                val name = it.getString(1) ?: ""
                val mime = it.getString(2) ?: ""
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) walk(c, tree, id, depth + 1, out)
                else if (mime.startsWith("audio/") || mime == "application/ogg")
                    out += Src(DocumentsContract.buildDocumentUriUsingTree(tree, id), name)
            }
        }
    }

    /** Files shared to the app; the name is the provider's display name, else the last path part. */
    fun fromUris(c: Context, uris: List<Uri>): List<Src> = uris.map { uri ->
        val name = runCatching {
            c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: ""
        Src(uri, name)
    }

    /** Copies the files named after a kind into a new pack called [name]. */
    fun save(c: Context, name: String, srcs: List<Src>): Result {
        val id = name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]+"), "_").trim('_').ifEmpty { "pack" }
        val pack = File(dir(c), id)
        pack.deleteRecursively()
        pack.mkdirs()
        var used = 0
        for (s in srcs) {
            val kind = s.kind
            if (kind < 0) continue
            val ext = s.name.substringAfterLast('.', "wav").lowercase(Locale.ROOT)
            val ok = runCatching {
                c.contentResolver.openInputStream(s.uri)?.use { input ->
                    File(pack, Sounds.KINDS[kind] + "." + ext).outputStream().use { input.copyTo(it) }
                } != null
            }.getOrDefault(false)
            if (ok) used++
        }
        return Result(id, name, used, srcs.size)
    }
}
