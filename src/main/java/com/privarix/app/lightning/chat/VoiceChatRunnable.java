/*
 * Defers one of two voice-chat actions on a service with a text argument. Mode 0 hands the text to
 * a new BargeInListener, and mode 1 starts a sound effect named by the text, but only when
 * service.s.getSfx() returns true.
 */
package com.privarix.app.lightning.chat;

public final class VoiceChatRunnable implements Runnable {
    public final int mode;
    public final VoiceChatService service;
    public final String text;

    /**
     * Parameter order picks the mode: the (service, text) order gives mode 1, the sound-effect
     * path.
     */
    public VoiceChatRunnable(VoiceChatService voiceChatService, String str) {
        this.mode = 1;
        this.service = voiceChatService;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                new BargeInListener(this.service).invoke(this.text);
                return;
            default:
                if (this.service.s.getSfx()) this.service.sfx.start(this.text, false);
                return;
        }
    }

    /**
     * The (text, service) order gives mode 0, the barge-in path.
     */
    public VoiceChatRunnable(String str, VoiceChatService voiceChatService) {
        this.mode = 0;
        this.text = str;
        this.service = voiceChatService;
    }
}
