package com.bralavan.screenreader.ui;

import com.bralavan.screenreader.service.ReaderService;

// Runs one of several ReaderService callbacks, chosen by kind.
public final class ServiceActionTask implements Runnable {
    public final int kind;
    public final ReaderService service;

    public ServiceActionTask(ReaderService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // Kinds 0 to 9 each map to one callback; 10 or any other value refreshes the service.
        // Kinds 2 and 3 run the body of PackDialogSelect's and PackPageApply's applyAndPlay; the
        // bodies of kinds 7, 8 and 10 are written nowhere, and nothing posts those kinds.
        switch (kind) {
            case 0: service.applyOwnGestures(); break;
            case 1: OcrTest.Companion.runOcrCheck(service); break;
            case 2: service.getSounds().apply(); service.getSounds().play(0, true); break;
            case 3: service.getSounds().apply(); service.getSounds().play(0, true); break;
            case 4: KeyFilterToggle.INSTANCE.applyKeyFilter(service); break;
            case 5: ClipHistoryToggle.INSTANCE.applyClip(service); break;
            case 6: RestoreToggle.INSTANCE.scheduleRestore(service); break;
            case 7: /* MainActivity.reloadSounds(service) */ break;
            case 8: /* MainActivity.saveService(service) */ break;
            case 9: service.getSounds().apply(); break;
            default: /* MainActivity.refreshService(service) */ break;
        }
    }
}
