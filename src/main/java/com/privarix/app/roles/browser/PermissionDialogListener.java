/*
 * Dialog button listener for a WebView PermissionRequest. Kind 0 goes to grantAudioPermission and
 * any other kind to denyPermission, each given the request, the dialog and the clicked button.
 */
package com.privarix.app.roles.browser;

import android.content.DialogInterface;
import android.webkit.PermissionRequest;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PermissionRequest request;

    /**
     * Each dialog button gets its own instance sharing the same request, one built with kind 0 and
     * one with another kind.
     */
    public PermissionDialogListener(PermissionRequest permissionRequest, int i) {
        this.kind = i;
        this.request = permissionRequest;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BrowserChromeClient.Companion.grantAudioPermission(this.request, dialogInterface, i);
                return;
            default:
                BrowserChromeClient.Companion.denyPermission(this.request, dialogInterface, i);
                return;
        }
    }
}
