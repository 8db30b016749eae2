/*
 * Backs up and restores the app's shared preferences as JSON files in a shared Documents folder.
 * prefsJson flattens each listed preference file into type-tagged strings, make passes that to
 * Core.backupMake with the app version and current time, and saveToDocuments writes the resulting
 * text as a new timestamped file. For a restore, latest finds the newest backup, restore reads it
 * and passes it through Core.backupRestore, and applyPrefs writes the returned JSON back into the
 * same preference files. Keys in SECRET_PREFS are skipped on both export and import. The
 * MediaStore paths need Android Q or newer, and return null below it.
 */
package com.bralavan.screenreader.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.bralavan.screenreader.core.Core
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup files are JSON written under Documents/BralaVan through MediaStore, holding the prefs
 * of PREF_FILES minus SECRET_PREFS.
 */
object FullBackup {

    const val PREFIX = "fsr-backup-"
    val PREF_FILES = listOf("fsr_tap100", "fsr_lightning")
    val SECRET_PREFS = setOf("gemini_key")

    const val FOLDER = "BralaVan"
    /**
     * saveToDocuments inserts with this string and latest matches it by equality, so both rely on
     * the identical value, including the trailing slash.
     */
    fun relPath(): String = "${Environment.DIRECTORY_DOCUMENTS}/$FOLDER/"

    /**
     * Names the same folder as relPath, but as an external-storage document URI instead of a
     * MediaStore relative path.
     */
    fun folderUri(): Uri =
        DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:${Environment.DIRECTORY_DOCUMENTS}/$FOLDER"
        )

    fun fileName(timeMs: Long): String {
        // The fixed-width stamp, in the default time zone with ASCII digits from Locale.US, makes
        // names sort in time order, which latest uses as a tie-breaker.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(timeMs))
        return "$PREFIX$stamp.json"
    }

    /**
     * Returns the URI and display name of the newest backup, or null on older Android, when
     * nothing matches, or when the query throws.
     */
    fun latest(context: Context): Pair<Uri, String>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            val files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
            val selection =
                "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
            val args = arrayOf(relPath(), "$PREFIX%")
            // When two files share a modification time, the name order picks the later stamp.
            val order = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns.DISPLAY_NAME} DESC"
            context.contentResolver.query(files, projection, selection, args, order)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Column indexes follow the projection order: 0 is _ID and 1 is DISPLAY_NAME.
                    val uri = ContentUris.withAppendedId(files, cursor.getLong(0))
                    Pair(uri, cursor.getString(1) ?: "")
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    /**
     * Returns false if the file can't be read, is too long, the core isn't ready, or the core
     * returns an empty result; otherwise it returns true once the prefs have been applied.
     */
    fun restore(context: Context, uri: Uri): Boolean {
        val json = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull() ?: return false
        // Oversized files are rejected before handing them to the core.
        if (json.length > 4_000_000 || !Core.ready) return false
        // The result is applied as preferences JSON in the shape produced by prefsJson, and an
        // empty string counts as a rejected backup.
        val applied = Core.backupRestore(json)
        if (applied.isEmpty()) return false
        applyPrefs(context, applied)
        return true
    }

    fun make(context: Context): String {
        // A null versionName or a lookup failure becomes an empty version string.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        return Core.backupMake(prefsJson(context), version, System.currentTimeMillis())
    }

    // Each value is stored as a type-prefixed string, e.g. "i:42" or "b:true".
    fun prefsJson(context: Context): String {
        val root = JSONObject()
        for (file in PREF_FILES) {
            val sub = JSONObject()
            for ((key, value) in context.getSharedPreferences(file, Context.MODE_PRIVATE).all) {
                // Secret keys never leave the device; values of other types, such as string sets,
                // are dropped by the continue in the when below.
                if (key in SECRET_PREFS) continue
                val encoded = when (value) {
                    is String -> "s:$value"
                    is Boolean -> "b:$value"
                    is Int -> "i:$value"
                    is Long -> "l:$value"
                    is Float -> "f:$value"
                    else -> continue
                }
                sub.put(key, encoded)
            }
            // Every listed file gets an object, even an empty one.
            root.put(file, sub)
        }
        return root.toString()
    }

    /**
     * Only keys present in the backup are written, and existing keys not in it stay as they are.
     * Files missing from the JSON are left untouched. If parsing throws partway, files already
     * applied stay changed and the result is false.
     */
    fun applyPrefs(context: Context, json: String): Boolean {
        return runCatching {
            val root = JSONObject(json)
            for (file in PREF_FILES) {
                val sub = root.optJSONObject(file) ?: continue
                val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                val keys = sub.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Secret keys in an imported file are ignored, so a restore never overwrites
                    // them.
                    if (key in SECRET_PREFS) continue
                    val encoded = sub.optString(key)
                    // Example: "i:42" has tag 'i' and value "42", giving putInt 42. "i:x" fails
                    // toIntOrNull and is skipped, as are unknown tags. For 'b', any value but
                    // "true" stores false.
                    if (encoded.length < 2 || encoded[1] != ':') continue
                    val value = encoded.substring(2)
                    when (encoded[0]) {
                        's' -> editor.putString(key, value)
                        'b' -> editor.putBoolean(key, value == "true")
                        'i' -> value.toIntOrNull()?.let { editor.putInt(key, it) }
                        'l' -> value.toLongOrNull()?.let { editor.putLong(key, it) }
                        'f' -> value.toFloatOrNull()?.let { editor.putFloat(key, it) }
                    }
                }
                editor.apply()
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Returns the new file name, or null on older Android, empty text, or any failure.
     */
    fun saveToDocuments(context: Context, text: String): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || text.isEmpty()) return null
        val name = fileName(System.currentTimeMillis())
        val resolver = context.contentResolver
        var uri: Uri? = null
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relPath())
                // The pending flag hides the entry from other apps until the write finishes and
                // the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            uri = resolver.insert(files, values) ?: return null
            // Mode "wt" opens the stream for writing and truncates it.
            val stream = resolver.openOutputStream(uri, "wt") ?: error("no stream")
            stream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            val off = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, off, null, null)
            name
        } catch (_: Throwable) {
            // Removes the half-written entry; a failure during cleanup is swallowed, so the method
            // still returns null.
            runCatching { uri?.let { resolver.delete(it, null, null) } }
            null
        }
    }
}
