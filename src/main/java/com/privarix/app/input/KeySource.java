package com.privarix.app.input;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import com.privarix.app.R;

/** Where a key input came from, with a label to show the user. */
public enum KeySource {
    /**
     * Declaration order sets ordinal() and the order of getEntries(), so insert new sources with
     * care.
     */
    ACCESSIBILITY(R.string.src_accessibility),
    SHIZUKU(R.string.src_shizuku);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int labelRes;

    KeySource(int labelRes) {
        this.labelRes = labelRes;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getLabelRes() {
        return labelRes;
    }
}
