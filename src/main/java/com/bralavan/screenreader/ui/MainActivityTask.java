/*
 * Pairs an activity with a one-argument Kotlin callback for a deferred call. Kind 0 runs
 * runWithCallback and any other kind runs pickApp2; both are static MainActivity helpers that take
 * the activity first.
 */
package com.bralavan.screenreader.ui;

import kotlin.jvm.functions.Function1;

// Runs one of two MainActivity callbacks, chosen by kind.
public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Function1 function;

    public MainActivityTask(MainActivity activity, Function1 function, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.function = function;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.runWithCallback(activity, function); break;
            default: MainActivity.pickApp2(activity, function); break;
        }
    }
}
