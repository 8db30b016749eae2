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
        switch (kind) {
            case 0: MainActivity$gestures$2$1.runOnService(service); break;
            case 1: MainActivity$ocr$3.runOcrCheck(service); break;
            case 2: MainActivity$packDialog$4.applyAndPlay(service); break;
            case 3: MainActivity$packPage$1.applyAndPlay(service); break;
            case 4: More$extras22$1.applyKeyFilter(service); break;
            case 5: More$extras22$4.applyClipHistory(service); break;
            case 6: More$magicOs$1.scheduleRestore(service); break;
            case 7: MainActivity.reloadSounds(service); break;
            case 8: MainActivity.saveService(service); break;
            case 9: MainActivity.applySoundsTo(service); break;
            default: MainActivity.refreshService(service); break;
        }
    }
}
