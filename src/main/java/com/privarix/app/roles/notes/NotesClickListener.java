/*
 * Click listener for the notes screen. It sends a click to one of three NotesActivity methods,
 * chosen by the kind given at construction.
 */
package com.privarix.app.roles.notes;

import android.view.View;

/** Notes activity / list click handlers. */
public final class NotesClickListener implements View.OnClickListener {
    public final int kind;
    public final NotesActivity activity;

    public NotesClickListener(NotesActivity notesActivity, int i) {
        this.kind = i;
        this.activity = notesActivity;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 calls addNote and kind 1 calls dictate. Any other value, 2 or beyond and
        // negatives too, calls sayResults.
        switch (this.kind) {
            case 0:
                this.activity.addNote();
                return;
            case 1:
                this.activity.dictate();
                return;
            default:
                this.activity.sayResults();
                return;
        }
    }
}
