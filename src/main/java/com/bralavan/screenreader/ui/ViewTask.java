/*
 * Defers one call on a single untyped target, which run casts by kind. The target is a More to
 * protect in the background, a TextView to show, a String to log, or for kind 3 and above a
 * PreviewPlayer to stop.
 */
package com.bralavan.screenreader.ui;

import android.widget.TextView;

// Runs one of several single-argument callbacks, chosen by kind.
public final class ViewTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The target must fit its kind's cast, or run throws ClassCastException.
     */
    public ViewTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: More$magicOs$5.protectInBackground((More) target); break;
            case 1: MainActivity.showView((TextView) target); break;
            case 2: MainActivity.tellDevLog((String) target); break;
            default: PreviewPlayer.stopPlayer((PreviewPlayer) target); break;
        }
    }
}
