/*
 * Defers a MainActivity test step with its int value and a one-argument callback. Kind 0 calls
 * runTestStep2 and any other kind calls runTestStep; both receive the value before the function.
 */
package com.bralavan.screenreader.ui;

import kotlin.jvm.functions.Function1;

// Runs one of two test steps, chosen by kind.
public final class FunctionRunnable implements Runnable {
    public final int kind;
    public final Function1 function;
    public final int value;

    public FunctionRunnable(Function1 function, int value, int kind) {
        this.kind = kind;
        this.function = function;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.runTestStep2(value, function); break;
            default: MainActivity.runTestStep(value, function); break;
        }
    }
}
