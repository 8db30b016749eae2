package com.bralavan.screenreader.service;

/**
 * Dispatches a single service action chosen by which. Every value from 24 up falls through to the
 * ready chime, so a new action needs its own explicit case number, or it will play the chime
 * instead.
 */
public final class ServiceActionRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.ReaderService service;

    public ServiceActionRunnable(com.bralavan.screenreader.service.ReaderService service, int which) {
        this.which = which;
        this.service = service;
    }

    @Override
    public void run() {
        // The case numbers are the only link between the code that posts this runnable and the
        // action it runs. Renumbering a case silently changes what existing posts do.
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.Actions.performPendingAction(service);
                break;
            case 1:
                com.bralavan.screenreader.service.Actions.finishPendingAction(service);
                break;
            case 2:
                com.bralavan.screenreader.service.Actions.retryPendingAction(service);
                break;
            case 3:
                com.bralavan.screenreader.service.ClipboardCurtainControl.runStart(service);
                break;
            case 4:
                com.bralavan.screenreader.service.ReaderService.runEffectNow(service);
                break;
            case 5:
                com.bralavan.screenreader.service.ReaderService.runEffectLater(service);
                break;
            case 6:
                com.bralavan.screenreader.service.ReaderService.onEffectRun(service);
                break;
            case 7:
                com.bralavan.screenreader.service.ReaderService.endOcr(service);
                break;
            case 8:
                com.bralavan.screenreader.service.ReaderService.runAutoOcr(service);
                break;
            case 9:
                com.bralavan.screenreader.service.ReaderService.endPass(service);
                break;
            case 10:
                com.bralavan.screenreader.service.ReaderService.passEnd2(service);
                break;
            case 11:
                com.bralavan.screenreader.service.ReaderService.bridgeOcrShown(service);
                break;
            case 12:
                com.bralavan.screenreader.service.ReaderService.gestureDeferred(service);
                break;
            case 13:
                com.bralavan.screenreader.service.ReaderService.runDoubleTap(service);
                break;
            case 14:
                com.bralavan.screenreader.service.ReaderService.autoOcrTick(service);
                break;
            case 15:
                com.bralavan.screenreader.service.ReaderService.releaseParkedTrampoline(service);
                break;
            case 16:
                com.bralavan.screenreader.service.ReaderService.playDtClickSound(service);
                break;
            case 17:
                com.bralavan.screenreader.service.ReaderService.pkgChanged2(service);
                break;
            case 18:
                com.bralavan.screenreader.service.ReaderService.bridgeCalibSwipe(service);
                break;
            case 19:
                com.bralavan.screenreader.service.ReaderService.startCalibration2(service);
                break;
            case 20:
                com.bralavan.screenreader.service.ReaderService.startReaderStart(service);
                break;
            case 21:
                com.bralavan.screenreader.service.ReaderService.startReaderNow(service);
                break;
            case 22:
                com.bralavan.screenreader.service.ReaderService.readerStart2(service);
                break;
            case 23:
                com.bralavan.screenreader.service.SmartSwipe25.scheduleSpeakTitle(service);
                break;
            // Any value not listed above ends up here, including negative numbers.
            default:
                com.bralavan.screenreader.service.Speech.playReadyChime(service);
                break;
        }
    }
}
