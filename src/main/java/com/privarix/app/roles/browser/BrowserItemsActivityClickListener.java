/*
 * Dialog listener for item lists on BrowserActivity. Kind 0 routes clicks to the download-item
 * handler and any other kind to the history-item handler, each given the stored list and the
 * clicked index.
 */
package com.privarix.app.roles.browser;

import android.content.DialogInterface;

import java.util.List;

public final class BrowserItemsActivityClickListener implements DialogInterface.OnClickListener {
    public final BrowserActivity activity;
    public final List items;
    public final int kind;

    public BrowserItemsActivityClickListener(BrowserActivity browserActivity, List list, int i) {
        this.kind = i;
        this.activity = browserActivity;
        this.items = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BrowserActivity.onDownloadItemClick(this.activity, this.items, dialogInterface, i);
                return;
            default:
                BrowserActivity.onHistoryItemClick(this.activity, this.items, dialogInterface, i);
                return;
        }
    }
}
