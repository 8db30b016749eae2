/*
 * Shows the download progress UI of a BrowserActivity through DownloadUi for kind 0, or hides it
 * for any other kind.
 */
package com.privarix.app.roles.browser;

public final class BrowserDownloadTask implements Runnable {
    public final BrowserActivity activity;
    public final int kind;

    public BrowserDownloadTask(BrowserActivity browserActivity, int i) {
        this.kind = i;
        this.activity = browserActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DownloadUi.Companion.showDownloadProgress(this.activity);
                return;
            default:
                DownloadUi.Companion.hideDownloadProgress(this.activity);
                return;
        }
    }
}
