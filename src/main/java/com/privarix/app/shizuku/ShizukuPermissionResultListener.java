/*
 * Permission-result listener that hands the request code and grant result from Shizuku to
 * ShizukuKeySource.handlePermissionResult, without checking or changing them.
 */
package com.privarix.app.shizuku;

import rikka.shizuku.Shizuku;

/** Forwards Shizuku permission results to {@link ShizukuKeySource}. */
public final class ShizukuPermissionResultListener implements Shizuku.OnRequestPermissionResultListener {
    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        ShizukuKeySource.handlePermissionResult(requestCode, grantResult);
    }
}
