/*
 * Connects the browser's WebView to the activity's UI and to its ad blocking. Popup windows are
 * refused or sent to a hidden WebView. Load progress drives the progress bar and a spoken
 * announcement. Page titles fill the title line. Web permission requests are handled here: the
 * microphone is granted only after a confirmation dialog, and everything else is denied. Each
 * companion helper answers a PermissionRequest and swallows exceptions, so a failure never escapes
 * the WebView callback.
 */
package com.privarix.app.roles.browser

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.privarix.app.R

internal class BrowserChromeClient(private val activity: BrowserActivity) : WebChromeClient() {

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // With ad blocking on, windows opened without a user gesture are refused; other
        // windows go to a hidden WebView whose URL CreateWindowWebViewClient judges.
        if (!isUserGesture && AdBlock.enabled(activity)) {
            // pageBlocked is an atomic counter shared with the other blocking paths, so each
            // refused popup adds exactly one.
            activity.pageBlocked.incrementAndGet()
            // Returning false tells WebView that no window was created, so resultMsg is left
            // unsent.
            return false
        }
        val popup = WebView(activity)
        popup.webViewClient = CreateWindowWebViewClient(activity)
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.progress.progress = newProgress
        // The bar is visible only strictly between 0 and 100: 0 and 100 hide it and 50 shows it.
        activity.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        // The announcer receives a ProgressTitle rather than a string, so the loaded message is
        // built only when invoked; every report of 100 or more makes this call again.
        if (newProgress >= 100) activity.announcer.onSettling(ProgressTitle(activity))
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        val host = activity.pageHost.orEmpty().removePrefix("www.")
        // A null or blank title leaves the previous title line unchanged.
        if (!title.isNullOrBlank()) {
            activity.titleView.text =
                activity.getString(R.string.fmd_browser_title_line, title, host)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Only the microphone may be granted, after the user confirms; any other
        // request is denied.
        val resources = request?.resources ?: return
        val wantsMic = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        if (!wantsMic) {
            // A request that does not include audio capture is denied outright, even if it also
            // names other resources.
            try { request.deny() } catch (_: Exception) {}
            return
        }
        // The dialog is built on the UI thread because this callback may arrive on another thread.
        activity.runOnUiThread { showMicPermissionDialog(activity, request) }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        if (request != null) {
            // A cancelled request is still denied, and an exception, for example from an already
            // settled request, is ignored.
            try { request.deny() } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * If building or showing the dialog throws, the catch denies the request so it is not left
         * pending. Dismissing the dialog without a button denies it through
         * denyPermissionOnCancel.
         */
        fun showMicPermissionDialog(activity: BrowserActivity, request: PermissionRequest) {
            try {
                AlertDialog.Builder(activity).apply {
                    setTitle(R.string.fmd_browser_mic_title)
                    setMessage(R.string.fmd_browser_mic_msg)
                    setPositiveButton(
                        android.R.string.ok,
                        PermissionDialogListener(request, 0),
                    )
                    setNegativeButton(
                        android.R.string.cancel,
                        PermissionDialogListener(request, 1),
                    )
                    setOnCancelListener { d -> denyPermissionOnCancel(request, d) }
                    show()
                }
            } catch (_: Exception) {
                try { request.deny() } catch (_: Exception) {}
            }
        }

        /**
         * Only RESOURCE_AUDIO_CAPTURE is granted, whatever else the page asked for; if grant
         * throws, a deny is attempted instead.
         */
        fun grantAudioPermission(request: PermissionRequest, dialog: DialogInterface, which: Int) {
            try {
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } catch (_: Exception) {
                try { request.deny() } catch (_: Exception) {}
            }
        }

        fun denyPermission(request: PermissionRequest, dialog: DialogInterface, which: Int) {
            try { request.deny() } catch (_: Exception) {}
        }

        fun denyPermissionOnCancel(request: PermissionRequest, dialog: DialogInterface) {
            try { request.deny() } catch (_: Exception) {}
        }
    }
}
