/*
 * Delivers a string with a Context to one of two targets: AssistLog's remote post for kind 0, or
 * an AsApps toast announcement for any other kind.
 */
package com.privarix.app.roles.assist;

import android.content.Context;

import com.privarix.app.shortcuts.AsApps;

public final class AssistTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String text;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AssistLog.INSTANCE.postRemote(this.context, this.text);
                return;
            default:
                AsApps.INSTANCE.announceToast(this.context, this.text);
                return;
        }
    }

    /**
     * Unlike several sibling tasks, this constructor takes the kind as its last parameter.
     */
    public AssistTask(Context context, String str, int i) {
        this.kind = i;
        this.context = context;
        this.text = str;
    }
}
