/*
 * Defines three key-source modes, each pairing a label string resource with a hint string
 * resource. getEntries hands out one Kotlin EnumEntries list that is built from values() when the
 * class loads, so every call returns the same list.
 */
package com.privarix.app.data.repository;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import com.privarix.app.R;

/** Which input source handles physical key presses; each choice has a label and a hint. */
public enum KeySourceMode {
    /**
     * Constructor arguments are the label resource first, then the hint resource.
     */
    AUTO(R.string.ksm_auto, R.string.ksm_auto_hint),
    ACCESSIBILITY_ONLY(R.string.ksm_a11y, R.string.ksm_a11y_hint),
    SHIZUKU_ONLY(R.string.ksm_shizuku, R.string.ksm_shizuku_hint);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int labelRes;
    private final int hintRes;

    KeySourceMode(int labelRes, int hintRes) {
        this.labelRes = labelRes;
        this.hintRes = hintRes;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getHintRes() {
        return hintRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }
}
