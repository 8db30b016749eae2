/*
 * Sends each checkbox toggle in a multi-choice dialog to a static handler along with the checked
 * array. Kind 0 uses the edit handler; any other kind uses MainActivity.setChoiceChecked. The
 * field holds the caller's own array, so whoever created it sees any writes the handler makes.
 */
package com.bralavan.screenreader.ui;

import android.content.DialogInterface;

// Multi-choice dialog listeners, chosen by kind.
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked, int kind) {
        this.kind = kind;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (kind) {
            case 0: More$edit$1$1.setOptionChecked(checked, dialog, which, isChecked); break;
            default: MainActivity.setChoiceChecked(checked, dialog, which, isChecked); break;
        }
    }
}
