/*
 * Defers a restore guard step for a package on a context: which 0 schedules retries, and any other
 * value tries to restore immediately.
 */
package com.bralavan.screenreader.service;

public final class RestoreRunnable implements Runnable {
    public final int which;
    public final android.content.Context context;
    public final String packageName;

    /**
     * pkg is stored as packageName and passed unchanged to the guard singleton; no validation
     * happens here.
     */
    public RestoreRunnable(android.content.Context context, String pkg, int which) {
        this.which = which;
        this.context = context;
        this.packageName = pkg;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.RestoreGuard.INSTANCE.scheduleRetries(context, packageName);
                break;
            default:
                com.bralavan.screenreader.service.RestoreGuard.INSTANCE.maybeRestoreNow(context, packageName);
                break;
        }
    }
}
