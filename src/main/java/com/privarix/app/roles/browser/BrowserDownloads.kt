/*
 * Routes browser downloads along two paths and keeps a persistent record of them. Links judged to
 * be APKs are fetched by downloadApk on a background thread into a "dl" folder under the app
 * cache: redirects are followed by hand, progress is posted to the Ui callbacks on the main
 * looper, and the finished file is offered for install. Other files go to the system
 * DownloadManager through downloadFile. Both paths call upsert, which rewrites a JSON list in
 * SharedPreferences; list reads that list back, openIntent turns an entry into a viewing Intent,
 * and markDone flags a system download once it finishes.
 */
package com.privarix.app.roles.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil

import androidx.core.content.FileProvider

import com.privarix.app.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestisce i download avviati da Navigatore.
 *
 * - APK (o link verso APK): scarico interno in una cartella cache coperta dal FileProvider,
 *   così può essere installato; avanzamento verso la UI e in notifica.
 * - file non-APK: al DownloadManager di sistema (finisce nella cartella Download).
 * - registro interno di tutti i download per riaprirli.
 */
object BrowserDownloads {

    /**
     * Used both to recognise APKs in isApk and as the data type of the install Intent; stored
     * items with this mime and a path are opened through installIntent.
     */
    const val APK_MIME = "application/vnd.android.package-archive"

    /** Un download registrato (interno o di sistema). */
    data class Item(
        val name: String,
        val mime: String,
        val path: String?,   // percorso assoluto per i download interni; null per quelli DM
        val dmId: Long,      // id DownloadManager; -1 per i download interni
        val time: Long,
        val done: Boolean
    )

    /** Callback verso il browser per barra di avanzamento + annunci. */
    interface Ui {
        fun onProgress(percent: Int, indeterminate: Boolean)   // percent 0..100
        fun onDownloadUiStart(name: String)
        fun onDownloadUiEnd(success: Boolean)
        fun installReady(file: File)                           // APK pronto: conferma installa
        fun say(text: String)
    }

    /**
     * SharedPreferences file name; KEY holds the whole download register as one JSON array string.
     */
    private const val PREFS = "fmd_browser_downloads"
    private const val KEY = "list"

    /** Decide se lanciare un download (a sistema o interno APK) per il link dato. */
    fun looksLikeDownload(url: String): Boolean {
        val path = pathOf(url)
        // Only http and https links count; any other scheme is never treated as a download here.
        if (!path.startsWith("http://") && !path.startsWith("https://")) return false
        if (path.endsWith(".apk")) return true
        return EXT.any { path.endsWith(".$it") }
    }

    /**
     * Scarica un APK nella cache (seguendo fino a 8 redirect, con UA e cookie del WebView),
     * lo registra e al termine propone l'installazione.
     */
    fun downloadApk(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        ui: Ui,
    ) {
        // The application context is kept because the worker thread outlives the call and uses it
        // for files, preferences and notifications.
        val ctx = context.applicationContext
        val name = fileName(url, contentDisposition, mimeType)
        val res = ctx.resources

        ui.say(res.getString(R.string.fmd_dl_in_progress))
        ui.onDownloadUiStart(name)
        BrowserDlNotify.begin(ctx, name)   // notifica Android sempre visibile

        val main = Handler(Looper.getMainLooper())
        Thread({
            // The file is written to a ".part" sibling and renamed only after the whole body is
            // read, so dest never holds a half-written APK.
            val dir = java.io.File(ctx.cacheDir, "dl").apply { mkdirs() }
            val dest = java.io.File(dir, name)
            val part = java.io.File(dir, "$name.part")
            var ok = false
            try {
                var target = URL(url)
                var redirects = 0
                while (true) {
                    val conn = target.openConnection() as HttpURLConnection
                    // Automatic redirects are off so the loop below can resend User-Agent and
                    // cookies to every hop.
                    conn.instanceFollowRedirects = false
                    conn.connectTimeout = 20000
                    conn.readTimeout = 60000
                    if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
                    try {
                        // Cookie lookup failures are ignored; the request then simply goes out
                        // without a Cookie header.
                        CookieManager.getInstance().getCookie(target.toString())?.let { conn.setRequestProperty("Cookie", it) }
                    } catch (_: Throwable) {
                    }

                    // I redirect si seguono a mano, così ogni salto riceve UA e cookie.
                    if (conn.responseCode in 300..399 && redirects < 8) {
                        val location = conn.getHeaderField("Location")
                        conn.disconnect()
                        if (location != null) {
                            // The Location value is resolved against the current URL, so relative
                            // redirects such as "/files/app.apk" work.
                            target = URL(target, location)
                            redirects++
                            continue
                        }
                    }
                    // After the eighth redirect, or when a 3xx response has no Location header,
                    // the 3xx code falls through here and fails the download like any other
                    // non-2xx status.
                    if (conn.responseCode !in 200..299) throw IOException("HTTP " + conn.responseCode)

                    val total = conn.contentLengthLong
                    var written = 0L
                    // A missing or zero Content-Length switches the UI and notification to
                    // indeterminate mode before any bytes arrive.
                    if (total <= 0L) {
                        main.post {
                            ui.onProgress(0, true)
                            BrowserDlNotify.progress(ctx, name, 0, true)
                        }
                    }
                    conn.inputStream.use { input ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(65536)
                            // Starting at 0 makes the first chunk always post progress, after
                            // which updates are throttled to one per second.
                            var lastPost = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                written += n
                                val now = System.currentTimeMillis()
                                // avanzamento al massimo una volta al secondo
                                if (now - lastPost >= 1000L) {
                                    // Capped at 99 so only the completion step shows 100; for
                                    // example 3,000,000 of 4,000,000 bytes gives 75.
                                    val pct = if (total > 0L) (100 * written / total).toInt().coerceIn(0, 99) else 0
                                    val indet = total <= 0L
                                    main.post { ui.onProgress(pct, indet) }
                                    BrowserDlNotify.progress(ctx, name, pct, indet)
                                    lastPost = now
                                }
                            }
                        }
                    }
                    conn.disconnect()
                    // Any older file with the same name is removed first, because renameTo can
                    // fail when the target exists.
                    dest.delete()
                    if (!part.renameTo(dest)) throw IOException("rename")
                    // Runs on the worker thread; upsert is synchronized, so concurrent downloads
                    // do not overwrite each other's register edits.
                    upsert(ctx, Item(name, APK_MIME, dest.absolutePath, -1L, System.currentTimeMillis(), true))
                    // All completion callbacks are posted together on the main thread, with
                    // installReady last, after the file is renamed and registered.
                    main.post {
                        ui.onProgress(100, false)
                        BrowserDlNotify.done(ctx, name)
                        ui.onDownloadUiEnd(true)
                        ui.say(res.getString(R.string.fmd_dl_done_short))
                        ui.installReady(dest)
                    }
                    ok = true
                    break
                }
            } catch (e: Exception) {
                // gestito sotto come fallimento
            }
            // Any exception from the try, including a failed rename, leaves ok false, so the
            // partial file is deleted and a failure is reported on the main thread.
            if (!ok) {
                part.delete()
                main.post {
                    BrowserDlNotify.fail(ctx, name)
                    ui.onDownloadUiEnd(false)
                    ui.say(res.getString(R.string.fmd_dl_failed, name))
                }
            }
        }, "fmd-apk-dl").start()
    }

    /**
     * Accoda al DownloadManager di sistema un download non-APK e lo registra.
     *
     * @return coppia (id DownloadManager, nome file), oppure null in caso di errore.
     */
    fun downloadFile(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ): Pair<Long, String>? {
        return try {
            val name = fileName(url, contentDisposition, mimeType)
            // Mime fallback chain: a given type unless blank or the generic octet-stream, then a
            // guess from the lowercased extension ("report.PDF" gives "pdf"), then octet-stream.
            val mime = mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                ?: MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
                ?: "application/octet-stream"

            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            if (!userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", userAgent)
            try {
                CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            } catch (_: Throwable) {
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(request)
            // The entry is stored as not done and with no path; markDone sets done later by
            // matching the DownloadManager id.
            upsert(context, Item(name, mime, null, id, System.currentTimeMillis(), false))
            Pair(id, name)
        } catch (_: Exception) {
            // Any failure while building or enqueuing the request, such as an unparsable URL,
            // makes the caller see null instead of an exception.
            null
        }
    }

    /** Intent esplicito per installare un APK interno (FileProvider). */
    fun installIntent(context: Context, file: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(context, file), APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Impostazione da aprire quando l'installazione di APK da "origini ignote" non è ancora abilitata. */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))

    /** Registro interno dei download (prefs). Più recenti in testa, max 100. */
    fun list(context: Context): List<Item> = try {
        // A missing key reads as an empty array; corrupt JSON is caught below and yields an empty
        // list.
        val arr = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A path saved as an empty string comes back as null, and a missing id defaults to -1,
            // matching how save writes internal and DownloadManager entries.
            Item(
                o.optString("n"), o.optString("m"),
                o.optString("p").takeIf { it.isNotBlank() },
                o.optLong("d", -1L), o.optLong("t"), o.optBoolean("ok"),
            )
        }.sortedByDescending { it.time }
    } catch (_: Exception) {
        emptyList()
    }

    /** Apre un download registrato: APK interno → prompt di installazione; altro → app del sistema. */
    fun openIntent(context: Context, item: Item): Intent? {
        val path = item.path
        if (path != null) {
            val file = File(path)
            // A cached file that has since been removed yields null, not an Intent to a missing
            // file.
            if (!file.exists()) return null
            return if (item.mime == APK_MIME) installIntent(context, file)
            else Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri(context, file), item.mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Entries with neither a path nor a valid DownloadManager id cannot be opened.
        if (item.dmId < 0) return null
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = try {
            dm.getUriForDownloadedFile(item.dmId)
        } catch (_: Exception) {
            null
        } ?: return null
        // The type reported by DownloadManager wins; the stored mime is used only when that lookup
        // throws or returns null.
        val type = try {
            dm.getMimeTypeForDownloadedFile(item.dmId)
        } catch (_: Exception) {
            null
        } ?: item.mime
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Reports whether this app may currently request package installs; when false,
     * unknownSourcesIntent leads to the matching settings page.
     */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * The FileProvider authority is the package name plus ".files"; the file must lie in a folder
     * that provider is set up to share, or getUriForFile throws.
     */
    fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + AUTH_SUFFIX, file)

    fun isApk(url: String, mime: String? = null, disposition: String? = null): Boolean {
        if (pathOf(url).endsWith(".apk")) return true
        // Parameters after ";" are dropped and case is ignored, so
        // "application/vnd.android.package-archive; charset=binary" still counts.
        if (mime?.substringBefore(';')?.trim().equals(APK_MIME, true)) return true
        return fileNameFromDisposition(disposition)?.lowercase(Locale.ROOT)?.endsWith(".apk") == true
    }

    fun fileName(url: String, disposition: String?, mime: String?): String {
        // A Content-Disposition name wins over URLUtil's guess from the URL and mime.
        val raw = fileNameFromDisposition(disposition) ?: URLUtil.guessFileName(url, disposition, mime)
        // Each of \ / : * ? " < > | becomes "_", and a blank result becomes "download".
        val safe = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "download" }
        // Un APK servito con un altro nome (es. .bin) viene salvato come .apk.
        return if (isApk(url, mime, disposition) && !safe.lowercase(Locale.ROOT).endsWith(".apk")) {
            // "app.bin" becomes "app" and then "app.apk"; a name without ".bin", such as
            // "file.zip", keeps its full text and becomes "file.zip.apk".
            val base = safe.substringBefore(".bin").let { if (it == safe) safe else it }
            "$base.apk"
        } else {
            safe
        }
    }

    fun fileNameFromDisposition(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        // The encoded filename* form is tried first and percent-decoded; only the UTF-8 charset is
        // matched.
        Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").find(cd)?.let {
            return Uri.decode(it.groupValues[1].trim().trim('"'))
        }
        // Plain form: in `attachment; filename="a b.apk"` the quotes are stripped, giving "a
        // b.apk".
        Regex("filename\\s*=\\s*\"?([^\";]+)\"?").find(cd)?.let { return it.groupValues[1].trim() }
        return null
    }

    fun pathOf(url: String): String =
        url.substringBefore('#').substringBefore('?').lowercase(Locale.ROOT)

    /** Vero se il Content-Disposition indica un allegato. */
    fun isAttachment(contentDisposition: String?): Boolean =
        contentDisposition?.trim()?.lowercase(Locale.ROOT)?.startsWith("attachment") == true

    private fun save(context: Context, list: List<Item>) {
        val arr = JSONArray()
        // Only the first 100 entries are kept; upsert puts the new item first, so the oldest
        // entries by list order are dropped.
        list.take(100).forEach { it ->
            arr.put(
                JSONObject().put("n", it.name).put("m", it.mime)
                    .put("p", it.path ?: "")
                    .put("d", it.dmId).put("t", it.time).put("ok", it.done)
            )
        }
        // apply() writes asynchronously, but later reads in the same process already see the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Synchronized on the object so the read-filter-write sequence is not interleaved between the
     * download thread and other callers.
     */
    @Synchronized
    private fun upsert(context: Context, item: Item) {
        // Internal items match by path, since their id is -1; DownloadManager items match by id,
        // since their path is null. Either way a repeat replaces the old entry.
        val rest = list(context).filterNot {
            (item.path != null && it.path == item.path) || (item.dmId >= 0 && it.dmId == item.dmId)
        }
        save(context, listOf(item) + rest)
    }

    /** Segna come completato il download con l'id DownloadManager dato. */
    fun markDone(context: Context, dmId: Long) {
        val current = list(context)
        // Ids that are not in the register are ignored silently.
        val item = current.firstOrNull { it.dmId == dmId } ?: return
        upsert(context, item.copy(done = true))
    }

    /** Soglie 25/50/75% superate passando da prev a now. */
    fun marksCrossed(prev: Int, now: Int): List<Int> = listOf(25, 50, 75).filter { prev < it && now >= it }

    // --- internals ---

    private const val AUTH_SUFFIX = ".files"

    /**
     * Extensions, without the leading dot, that looksLikeDownload treats as downloads; "apk" is
     * checked separately there.
     */
    private val EXT = listOf(
        "zip", "rar", "7z", "pdf", "mp3", "m4a", "ogg", "wav", "mp4", "mkv",
        "epub", "docx", "xlsx", "pptx", "obb", "xapk", "apks",
    )

    /** APK in attesa di installazione. */
    @Volatile
    var pendingInstall: File? = null
}
