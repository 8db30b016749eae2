package com.bralavan.screenreader.service;

// Runs one of two scheduled Ocr callbacks, chosen by kind.
public final class OcrRunnable2 implements Runnable {
    public final int kind;
    public final Ocr ocr;

    public OcrRunnable2(Ocr ocr, int kind) {
        this.kind = kind;
        this.ocr = ocr;
    }

    @Override
    public final void run() {
        // Kind 0 runs the scheduled callback; every other value falls through to the deferred one.
        switch (kind) {
            case 0: Ocr.runScheduled(ocr); break;
            default: Ocr.runDeferred(ocr); break;
        }
    }
}
