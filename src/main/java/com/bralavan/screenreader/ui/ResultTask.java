/*
 * Holds two untyped values for a deferred two-argument call. Kind 0 applies and plays a sound
 * pack, kind 1 shows a protect summary from a list, kind 2 delivers a result to a FocusPreview,
 * and other kinds finish a pack import.
 */
package com.bralavan.screenreader.ui;

import com.bralavan.screenreader.service.Sounds;
import com.bralavan.screenreader.service.UserPacks;

import java.util.List;

// Runs one of several two-argument callbacks, chosen by kind.
public final class ResultTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The kind is passed between the two values. Both values must fit the casts for that kind, or
     * run throws ClassCastException.
     */
    public ResultTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: PackDialogSelect.Companion.applyAndPlayLater((Sounds) first, (MainActivity) second); break;
            case 1: MagicOsAction.Companion.showProtectSummary((More) first, (List) second); break;
            // For kind 2 only the first value is cast; the second is passed on as a plain Object.
            case 2: FocusPreview.deliverResult((FocusPreview) first, second); break;
            default: MainActivity.finishPackImport((UserPacks.Result) first, (MainActivity) second); break;
        }
    }
}
