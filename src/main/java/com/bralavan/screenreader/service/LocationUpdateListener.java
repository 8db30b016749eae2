/*
 * Adapts a LocationListener so that each location change is forwarded to the single-update
 * handler, together with the stored done flag, finish runnable, context and callback.
 */
package com.bralavan.screenreader.service;

public final class LocationUpdateListener implements android.location.LocationListener {
    public final java.util.concurrent.atomic.AtomicBoolean done;
    public final Runnable finish;
    public final android.content.Context context;
    public final kotlin.jvm.functions.Function1 callback;

    /**
     * finish is typed BundleRunnable here and stored as Runnable. onLocationChanged casts it back,
     * and this holds because this constructor is the only way to set it.
     */
    public LocationUpdateListener(java.util.concurrent.atomic.AtomicBoolean done, com.bralavan.screenreader.service.BundleRunnable finish, android.content.Context context, kotlin.jvm.functions.Function1 callback) {
        this.done = done;
        this.finish = finish;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        com.bralavan.screenreader.service.SpeakLocation.onSingleUpdate(done, (com.bralavan.screenreader.service.BundleRunnable) finish, context, callback, location);
    }
}
