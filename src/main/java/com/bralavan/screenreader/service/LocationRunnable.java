/*
 * Defers one of two completion steps of a location lookup with the resolved location: which 0
 * finishes the timeout path, and any other value finishes the single-update path. Both paths
 * receive the done flag, finish runnable, context and callback unchanged.
 */
package com.bralavan.screenreader.service;

public final class LocationRunnable implements Runnable {
    public final int which;
    public final java.util.concurrent.atomic.AtomicBoolean done;
    public final Runnable finish;
    public final android.content.Context context;
    public final android.location.Location location;
    public final kotlin.jvm.functions.Function1 callback;

    /**
     * location is stored as given; run passes it through without checking for null.
     */
    public LocationRunnable(java.util.concurrent.atomic.AtomicBoolean done, Runnable finish, android.content.Context context, android.location.Location location, kotlin.jvm.functions.Function1 callback, int which) {
        this.which = which;
        this.done = done;
        this.finish = finish;
        this.context = context;
        this.location = location;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.SpeakLocation.onTimeoutLocationFinished(done, finish, context, location, callback);
                break;
            default:
                com.bralavan.screenreader.service.SpeakLocation.onSingleUpdateFinished(done, finish, context, location, callback);
                break;
        }
    }
}
