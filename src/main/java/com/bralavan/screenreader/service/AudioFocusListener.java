/*
 * Forwards each audio focus change to one of three handlers. The handler is chosen by kind: 0 goes
 * to the speech focus task, 1 to the live service audio start, and any other value to the default
 * branch.
 */
package com.bralavan.screenreader.service;

public final class AudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {
    /**
     * kind is final and set only in the constructor, so one listener instance always routes to the
     * same handler.
     */
    public final int kind;

    public AudioFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (kind) {
            case 0:
                com.bralavan.screenreader.service.Speech.noopFocusTask(focusChange);
                break;
            case 1:
                com.privarix.app.lightning.live.LiveService.startAudioFromCode(focusChange);
                break;
            default:
                ((com.privarix.app.roles.assist.AssistMediaHold.Companion) null).onFocusChange(focusChange);
                break;
        }
    }
}
