/*
 * Defers one of twenty-five argument-free operations on a reader service, chosen by which. They
 * cover curtain and clipboard control, gesture and watch settings, sound events, OCR checks and
 * scheduling, leaving practice, startup steps and speaking a title. Only the service and the
 * selector are stored, so an instance repeats the same call every time it runs.
 */
package com.bralavan.screenreader.service;

public final class ServiceActionRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.ReaderService service;

    public ServiceActionRunnable(com.bralavan.screenreader.service.ReaderService service, int which) {
        this.which = which;
        this.service = service;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.CurtainAndClipboard.INSTANCE.curtain(service, 3, true);
                break;
            case 1:
                service.passToggle();
                break;
            case 2:
                com.bralavan.screenreader.service.CurtainAndClipboard.INSTANCE.pause(service, 3);
                break;
            case 3:
                com.bralavan.screenreader.service.CurtainAndClipboard.INSTANCE.start(service);
                break;
            case 4:
                service.sendWindows();
                break;
            // Applies five settings in sequence on whatever thread runs this. An exception in one
            // of them skips the rest.
            case 5:
                service.applyEarlySpeak();
                service.applyGestureBurst();
                service.applyHoldWatch();
                service.applyOwnGestures();
                service.applyProgress();
                break;
            case 6:
                service.getSounds().apply();
                break;
            case 7:
                service.ocrEnd();
                break;
            case 8:
                service.autoOcrCheck();
                break;
            // Cases 9 and 10 both play sound event 93, and cases 8 and 14 both run the auto OCR
            // check, so either number of each pair gives the same result.
            case 9:
                service.getSounds().event(93);
                break;
            case 10:
                service.getSounds().event(93);
                break;
            case 11:
                service.ocrShownChanged();
                break;
            case 12:
                service.applyHoldWatch();
                break;
            case 13:
                service.getDtRun().run();
                break;
            case 14:
                service.autoOcrCheck();
                break;
            case 15:
                service.releaseParked();
                break;
            case 16:
                service.getSounds().play(2, false);
                break;
            case 17:
                service.autoOcrSchedule();
                break;
            case 18:
                service.exitPractice();
                break;
            // Runs a StartTask with selector 19 directly on this thread rather than posting it.
            case 19:
                new com.bralavan.screenreader.service.StartTask(service, 19).run();
                break;
            case 20:
                service.readerStart();
                break;
            case 21:
                service.readerStart0();
                break;
            // The warmup runs only on API level 30 or newer; older devices get the start step
            // alone.
            case 22:
                com.bralavan.screenreader.service.QueueProbe.INSTANCE.runStep("start");
                if (android.os.Build.VERSION.SDK_INT >= 30) com.bralavan.screenreader.service.QueueProbe.INSTANCE.warmup();
                break;
            // The block is a lambda returning kotlin.Unit so that runBlock, which takes a Kotlin
            // function, accepts it from Java.
            case 23:
                service.getActions().runBlock(() -> { com.bralavan.screenreader.service.SmartSwipe.INSTANCE.speakTitle(service); return kotlin.Unit.INSTANCE; });
                break;
            // Any which outside 0 to 23 plays sound event 34.
            default:
                service.getSounds().event(34);
                break;
        }
    }
}
