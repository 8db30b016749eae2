/*
 * Carries a progress count and a flag to one of two download UIs. The constructor used fixes the
 * kind.
 */
package com.privarix.app.roles.browser;

public final class BrowserDownloadRunnable implements Runnable {
    public final int kind;
    public final int count;
    public final boolean flag;
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DownloadUi.Companion.updateProgress((BrowserActivity) this.target, this.flag, this.count);
                return;
            default:
                ((BrowserDownloads.Ui) this.target).onProgress(this.count, this.flag);
                return;
        }
    }

    /**
     * The (activity, boolean, int) parameter order gives kind 0, which updates progress through
     * DownloadUi.
     */
    public BrowserDownloadRunnable(BrowserActivity browserActivity, boolean z, int i) {
        this.kind = 0;
        this.target = browserActivity;
        this.flag = z;
        this.count = i;
    }

    /**
     * The (Ui, int, boolean) parameter order gives kind 1, which reports progress to the Ui
     * object.
     */
    public BrowserDownloadRunnable(BrowserDownloads.Ui ui, int i, boolean z) {
        this.kind = 1;
        this.target = ui;
        this.count = i;
        this.flag = z;
    }
}
