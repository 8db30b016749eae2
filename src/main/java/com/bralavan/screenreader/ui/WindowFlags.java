/*
 * Static helpers that each set one lockscreen behaviour on an activity, showing over the lock or
 * turning the screen on. There are separate overloads for a plain Activity and for two
 * UnlockActivity types.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;

public abstract class WindowFlags {
    public static void showOverLockscreen(Activity a) { a.setShowWhenLocked(true); }
    public static void showUnlockOverLockscreen(UnlockActivity a) { a.setShowWhenLocked(true); }

    /**
     * This parameter is a different UnlockActivity class, from another package, not the one in
     * this package.
     */
    public static void showOverLockscreen2(com.privarix.app.util.UnlockActivity a) {
        a.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity a) { a.setTurnScreenOn(true); }
    public static void turnUnlockScreenOn(UnlockActivity a) { a.setTurnScreenOn(true); }

    public static void turnScreenOn2(com.privarix.app.util.UnlockActivity a) {
        a.setTurnScreenOn(true);
    }
}
