package com.privarix.app.service;

import com.bralavan.screenreader.service.MixMode;
import com.privarix.app.engine.UiRecorder;

/**
 * Computes and applies the accessibility event mask: all events while an event
 * tap is attached, {@link #RECORDER} while the recorder is recording, and
 * {@link #BASE} otherwise.
 */
public final class A11yEvents {
    public static final int $stable = 0;
    /** The always-on base subscription. */
    public static final int BASE = 32;
    /** The subscription while the recorder is recording. */
    public static final int RECORDER = 35;
    public static final A11yEvents INSTANCE = new A11yEvents();

    private A11yEvents() {}

    /**
     * The mask to apply: -1 (all events) when an event tap is attached, else
     * {@code RECORDER} while recording, else {@code BASE}.
     */
    public int mask(boolean eventTapAttached, boolean recordingArmed) {
        // An attached event tap takes precedence over recording. With both flags true the result
        // is -1, where every bit is set, not RECORDER.
        return eventTapAttached ? -1 : recordingArmed ? RECORDER : BASE;
    }

    public void refresh() {
        // With no live accessibility service there is nothing to apply the mask to, so this
        // returns without touching MixMode.
        if (GestureAccessibilityService.Companion.getInstance() == null) return;
        try {
            // The mask is recomputed from the current state on each call, so refresh can be called
            // repeatedly after either flag changes.
            MixMode.INSTANCE.setDroidEvents(
                    mask(GestureAccessibilityService.Companion.getEventTap() != null,
                            UiRecorder.INSTANCE.getRecording().getValue()));
        } catch (Throwable t) {
            // best effort; failures are ignored
        }
    }
}
