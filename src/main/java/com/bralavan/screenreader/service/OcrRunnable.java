/*
 * Defers one step of an OCR pass: which 0 checks for a timeout, 1 retries, and any other value
 * finishes the pass. The Ocr instance and the stored long are handed unchanged to a static Ocr
 * handler.
 */
package com.bralavan.screenreader.service;

public final class OcrRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.Ocr ocr;
    /**
     * time is only passed on; this class never reads a clock itself.
     */
    public final long time;

    public OcrRunnable(com.bralavan.screenreader.service.Ocr ocr, long time, int which) {
        this.which = which;
        this.ocr = ocr;
        this.time = time;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.Ocr.checkTimeout(ocr, time);
                break;
            case 1:
                com.bralavan.screenreader.service.Ocr.retryPass(ocr, time);
                break;
            default:
                com.bralavan.screenreader.service.Ocr.finishPass(ocr, time);
                break;
        }
    }
}
