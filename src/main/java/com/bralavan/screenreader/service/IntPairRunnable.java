/*
 * Carries two ints and a context target to a deferred call chosen by which. Most cases are reader
 * service operations: explore, refresh, tap, item select and item scroll. One case applies a
 * choice in the main activity.
 */
package com.bralavan.screenreader.service;

public final class IntPairRunnable implements Runnable {
    public final int which;
    public final int first;
    public final android.content.ContextWrapper target;
    public final int second;

    /**
     * The context-typed constructor allows a target that is not the service. Only the default
     * branch accepts such a target, because cases 0 to 5 cast it to the reader service.
     */
    public IntPairRunnable(int first, android.content.ContextWrapper target, int second, int which) {
        this.which = which;
        this.first = first;
        this.target = target;
        this.second = second;
    }

    /**
     * Differs from the other constructor only in parameter order; both store the same three
     * values.
     */
    public IntPairRunnable(com.bralavan.screenreader.service.ReaderService target, int first, int second, int which) {
        this.which = which;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.Lightning.checkSpeechThenListen(first, (com.bralavan.screenreader.service.ReaderService) target, second);
                break;
            case 1:
                ((com.bralavan.screenreader.service.ReaderService) target).exploreAtNow(first, second);
                break;
            case 2:
                ((com.bralavan.screenreader.service.ReaderService) target).refresh(first, second);
                break;
            // The tap widens both ints to float, so any fraction is already gone; for example, a
            // point at 120.7 arrives as 120 and taps at 120.0. The trailing false is passed
            // through unchanged.
            case 3:
                ((com.bralavan.screenreader.service.ReaderService) target).tap((float) first, (float) second, false);
                break;
            case 4:
                com.bralavan.screenreader.service.ReaderService.bridgeSelectItem(first, (com.bralavan.screenreader.service.ReaderService) target, second);
                break;
            case 5:
                com.bralavan.screenreader.service.ReaderService.bridgeScrollItem(first, (com.bralavan.screenreader.service.ReaderService) target, second);
                break;
            // Any which above 5, or below 0, goes to the main activity choice and needs an
            // activity as target.
            default:
                com.bralavan.screenreader.ui.MainActivity.applyChoice(first, (com.bralavan.screenreader.ui.MainActivity) target, second);
                break;
        }
    }
}
