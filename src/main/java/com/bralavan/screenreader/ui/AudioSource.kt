/*
 * Finds small audio files the user can import, either from the system audio index or by walking a
 * folder tree the user granted access to. Both paths fill a list of AudioItem, log and swallow
 * provider failures, and return whatever was gathered, sorted by name. A file counts as audio when
 * its MIME type is audio, or when that type is missing or generic but the name ends in a known
 * extension.
 */
package com.bralavan.screenreader.ui

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import java.util.Locale

/**
 * Sources of importable audio: the system [MediaStore] audio collection and a granted folder
 * **tree**, both yielding [AudioItem]s filtered to files of at most [MAX_BYTES]. Provider
 * queries and the tree walk touch disk/IPC.
 */
internal object AudioSource {
    private const val TAG = "FSR.AudioImport"
    /**
     * Three mebibytes, that is 3,145,728 bytes; both sources skip files above this size.
     */
    private const val MAX_BYTES = 3L * 1024 * 1024   // larger files are skipped
    private const val MAX_FILES = 2000
    private const val MAX_DEPTH = 3

    // File extensions accepted as audio when the MIME type alone does not say so.
    private val EXT = setOf("mp3", "wav", "ogg", "oga", "opus", "m4a", "aac", "flac", "amr", "mid", "3gp")

    fun isAudio(mime: String, name: String): Boolean {
        // A name with no dot yields an empty extension, which is not in EXT, so only the MIME type
        // can accept it.
        val byExt = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return mime.startsWith("audio/") || mime == "application/ogg" || byExt in EXT
    }

    /** Everything the system indexed as audio, small-enough files only, sorted by name. */
    fun mediaStore(c: Context): List<AudioItem> {
        val out = ArrayList<AudioItem>()
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
        )
        // A failed query is logged, and the items read before the failure are still returned.
        runCatching {
            c.contentResolver.query(
                collection, projection,
                "${MediaStore.Audio.Media.SIZE} <= ?", arrayOf(MAX_BYTES.toString()), null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // Falls back from display name to title to the row ID, so an item never has an
                    // empty name.
                    val name = (cursor.getString(1) ?: cursor.getString(2) ?: "").ifEmpty { id.toString() }
                    out += AudioItem(
                        ContentUris.withAppendedId(collection, id),
                        name, durationMs = cursor.getLong(3),
                    )
                }
            }
        }.onFailure { Log.w(TAG, "mediastore", it) }
        return sort(out)
    }

    /** Audio files under a granted tree URI, recursive to a bounded [MAX_DEPTH]. */
    fun tree(c: Context, tree: Uri): List<AudioItem> {
        val out = ArrayList<AudioItem>()
        runCatching {
            // The tree's own document ID is the root, walked at depth 0.
            walk(out, tree, c, DocumentsContract.getTreeDocumentId(tree), 0)
        }.onFailure { Log.w(TAG, "tree root", it) }
        return sort(out)
    }

    private fun walk(out: ArrayList<AudioItem>, treeUri: Uri, c: Context, docId: String, depth: Int) {
        // The root is depth 0, so folders down to depth 3 are listed and any folder at depth 4
        // returns at once.
        if (depth > MAX_DEPTH || out.size >= MAX_FILES) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        runCatching {
            // Returns from walk itself, so a null cursor just skips this folder.
            val cursor = c.contentResolver.query(children, projection, null, null, null) ?: return
            cursor.use {
                while (it.moveToNext()) {
                    val childId = it.getString(0) ?: continue
                    val name = it.getString(1) ?: ""
                    val mime = it.getString(2) ?: ""
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        // Each subfolder catches its own failures, so a bad subfolder does not
                        // stop its siblings from being listed.
                        walk(out, treeUri, c, childId, depth + 1)
                    } else if (isAudio(mime, name) &&
                        (it.isNull(3) || it.getLong(3) <= MAX_BYTES)
                    ) {
                        // Rows with no size are kept; the duration is 0 because the tree query
                        // does not read one.
                        out += AudioItem(
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, childId),
                            name, 0,
                        )
                    }
                }
            }
        }.onFailure { Log.w(TAG, "tree", it) }
    }

    /**
     * Names are compared ignoring case, and items with equal names keep their input order.
     */
    fun sort(l: List<AudioItem>): List<AudioItem> =
        l.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}
