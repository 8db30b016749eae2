/*
 * Hands each new thread request to LiveFxOut.newWorkerThread, so executors built with this factory
 * run on those threads.
 */
package com.privarix.app.lightning.live;

import java.util.concurrent.ThreadFactory;

public final class LiveThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return LiveFxOut.newWorkerThread(runnable);
    }
}
