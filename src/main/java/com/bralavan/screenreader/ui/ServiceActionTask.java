/*
 * Defers one action on a ReaderService, picked by kind. The actions include applying the service's
 * own gestures, an OCR check, applying and playing a pack from the dialog or from the page,
 * applying the key filter, clip history and restore settings, and reloading or applying sounds.
 */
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
        switch (kind) {
            case 0: service.applyOwnGestures(); break;
            case 1: OcrTest.Companion.runOcrCheck(service); break;
            case 2: PackDialogSelect.Companion.applyAndPlay(service); break;
            case 3: PackPageApply.Companion.applyAndPlay(service); break;
            // Kinds 4 to 6 reach Kotlin singleton objects through INSTANCE, while kinds 1 to 3 go
            // through companion objects.
            case 4: KeyFilterToggle.INSTANCE.applyKeyFilter(service); break;
            case 5: ClipHistoryToggle.INSTANCE.applyClip(service); break;
            case 6: RestoreToggle.INSTANCE.scheduleRestore(service); break;
            case 7: MainActivity.reloadSounds(service); break;
            case 8: /* MainActivity.saveService(service) */ break;
            case 9: MainActivity.applySoundsTo(service); break;
            default: /* MainActivity.refreshService(service) */ break;
        }
    }
}
