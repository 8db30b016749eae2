/*
 * Defers one call that takes a Sounds object. Kind 0 plays it through PackDialogSelect; kinds 1 to
 * 4 reload, refresh, release or test all sounds through MainActivity; any higher kind warms sounds
 * up.
 */
package com.bralavan.screenreader.ui;

import com.bralavan.screenreader.service.Sounds;

// Runs one of several Sounds callbacks, chosen by kind.
public final class SoundsTask implements Runnable {
    public final int kind;
    public final Sounds sounds;

    public SoundsTask(Sounds sounds, int kind) {
        this.kind = kind;
        this.sounds = sounds;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: PackDialogSelect.Companion.playSound(sounds); break;
            case 1: MainActivity.soundsReloaded(sounds); break;
            case 2: MainActivity.refreshSounds(sounds); break;
            case 3: MainActivity.releaseSounds(sounds); break;
            case 4: MainActivity.runTestAllSounds(sounds); break;
            default: MainActivity.warmUpSounds(sounds); break;
        }
    }
}
