/*
 * Adapts a java.util.function.Consumer into the location timeout handler. Each accepted location
 * is passed along with the done flag, finish runnable, context and result callback stored at
 * construction.
 */
package com.bralavan.screenreader.service;

public final class LocationConsumer implements java.util.function.Consumer {
    public final java.util.concurrent.atomic.AtomicBoolean done;
    public final Runnable finish;
    public final android.content.Context context;
    public final kotlin.jvm.functions.Function1 callback;

    /**
     * finish is declared as Runnable, but accept casts it back to BundleRunnable. The cast holds
     * because this constructor accepts only that type.
     */
    public LocationConsumer(java.util.concurrent.atomic.AtomicBoolean done, com.bralavan.screenreader.service.BundleRunnable finish, android.content.Context context, kotlin.jvm.functions.Function1 callback) {
        this.done = done;
        this.finish = finish;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void accept(Object location) {
        com.bralavan.screenreader.service.SpeakLocation.onTimeoutLocation(done, (com.bralavan.screenreader.service.BundleRunnable) finish, context, callback, (android.location.Location) location);
    }
}
