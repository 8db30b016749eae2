/*
 * Presents a BrowserDownloads download in the activity. Speech and install requests go straight to
 * the activity. Start, progress and end are posted to the UI thread, because they touch the
 * dlProgress bar. The companion functions do the bar updates, and finishDownloadUi ends by posting
 * a delayed BrowserDownloadTask.
 */
package com.privarix.app.roles.browser

import android.view.View
import com.privarix.app.R
import java.io.File

internal class DownloadUi(private val activity: BrowserActivity) : BrowserDownloads.Ui {

    override fun say(text: String) {
        activity.say(text)
    }

    override fun onDownloadUiStart(fileName: String) {
        activity.runOnUiThread(BrowserDownloadTask(activity, 0))
    }

    override fun onProgress(progress: Int, indeterminate: Boolean) {
        activity.runOnUiThread(BrowserDownloadRunnable(activity, indeterminate, progress))
    }

    override fun onDownloadUiEnd(success: Boolean) {
        activity.runOnUiThread { finishDownloadUi(success, activity) }
    }

    override fun installReady(file: File) {
        activity.tryInstall(file)
    }

    companion object {
        /**
         * A determinate value is clamped, so 130 shows as 100 and -5 as 0; in indeterminate mode
         * the stored value is left untouched.
         */
        fun updateProgress(activity: BrowserActivity, indeterminate: Boolean, progress: Int) {
            activity.dlProgress.isIndeterminate = indeterminate
            if (!indeterminate) {
                activity.dlProgress.progress = progress.coerceIn(0, 100)
            }
            activity.dlProgress.contentDescription = activity.getString(R.string.fmd_dl_in_progress)
        }

        /**
         * Resets the bar to a visible, indeterminate state at 0, so no value from a previous
         * download shows.
         */
        fun showDownloadProgress(activity: BrowserActivity) {
            activity.dlProgress.visibility = View.VISIBLE
            activity.dlProgress.isIndeterminate = true
            activity.dlProgress.progress = 0
            activity.dlProgress.contentDescription = activity.getString(R.string.fmd_dl_in_progress)
        }

        fun hideDownloadProgress(activity: BrowserActivity) {
            activity.dlProgress.visibility = View.GONE
        }

        /**
         * Success fills the bar to 100 and switches its description; failure leaves the bar as it
         * was.
         */
        fun finishDownloadUi(success: Boolean, activity: BrowserActivity) {
            if (success) {
                activity.dlProgress.isIndeterminate = false
                activity.dlProgress.progress = 100
                activity.dlProgress.contentDescription = activity.getString(R.string.fmd_dl_done_short)
            }
            // Posting through the bar delays the follow-up task by 800 ms on the UI thread,
            // leaving the final state visible briefly.
            activity.dlProgress.postDelayed(BrowserDownloadTask(activity, 1), 800L)
        }
    }
}
