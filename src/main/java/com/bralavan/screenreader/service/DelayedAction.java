/*
 * Holds a target, an int, a long and an object so a deferred call can run later as a Runnable.
 * Kind 0 casts the target to Ocr and arg to Rect; any other kind casts them to ReaderService and
 * String.
 */
package com.bralavan.screenreader.service;

import android.graphics.Rect;

// Runs one of two deferred callbacks, chosen by kind.
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int intArg;
    public final long longArg;
    public final Object arg;

    public DelayedAction(Object target, int intArg, long longArg, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.intArg = intArg;
        this.longArg = longArg;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: Ocr.captureRegion((Ocr) target, intArg, longArg, (Rect) arg); break;
            // The two int arguments between longArg and the text are always passed as 0.
            default: ((ReaderService) target).onEffect(intArg, longArg, 0, 0, (String) arg); break;
        }
    }
}
