/*
 * Handles DownloadManager completion broadcasts for downloads listed in BrowserDownloads. It
 * matches the broadcast id to a tracked item, then asks DownloadManager for that download's
 * status. A failure is only spoken. A success marks the item done, speaks the message and, unless
 * the activity is finishing, offers a dialog to open the file.
 */
package com.privarix.app.roles.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.privarix.app.R

internal class DownloadDoneReceiver(private val activity: BrowserActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields -1, which ends the method at the lookup unless some item's dmId
        // is -1.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Broadcasts for downloads this list does not track are ignored entirely.
        val item = BrowserDownloads.list(context).firstOrNull { it.dmId == id } ?: return
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Only a download whose status is successful is announced as done and offered to
        // open; any other outcome is announced as failed.
        val ok = try {
            var good = false
            // A null cursor or an empty result leaves good false; use closes the cursor even when
            // a column lookup throws.
            dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                if (c.moveToFirst()) {
                    good = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                            DownloadManager.STATUS_SUCCESSFUL
                }
            }
            good
        } catch (_: Exception) { false }
        if (!ok) {
            activity.say(activity.getString(R.string.fmd_dl_failed, item.name))
            return
        }
        // markDone runs only for a successful status, so a failed download stays not done in the
        // list.
        BrowserDownloads.markDone(context, id)
        val msg = activity.getString(R.string.fmd_dl_file_done, item.name)
        activity.say(msg)
        // Speech has already happened, so a finishing activity still announces the download but
        // gets no dialog.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity).apply {
            setMessage(msg)
            setPositiveButton(R.string.fmd_dl_open) { di, which -> openDownloadChoice(activity, item, di, which) }
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }

    companion object {
        fun openDownloadChoice(activity: BrowserActivity, item: BrowserDownloads.Item, di: DialogInterface, which: Int) {
            // item was read before markDone, so a copy flagged done is passed to openDownload.
            activity.openDownload(item.copy(done = true))
        }
    }
}
