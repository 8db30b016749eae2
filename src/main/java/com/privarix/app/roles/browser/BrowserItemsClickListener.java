/*
 * Dialog listener for menu lists that needs no activity. Kind 0 routes clicks to onMenuEntryClick
 * and any other kind to onSiteMenuItemClick, each with the stored list, the dialog and the clicked
 * index.
 */
package com.privarix.app.roles.browser;

import android.content.DialogInterface;

import java.util.List;

public final class BrowserItemsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final List items;

    public BrowserItemsClickListener(List list, int i) {
        this.kind = i;
        this.items = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BrowserActivity.onMenuEntryClick(this.items, dialogInterface, i);
                return;
            default:
                BrowserActivity.onSiteMenuItemClick(this.items, dialogInterface, i);
                return;
        }
    }
}
