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
        // Kinds 0 and 1 are onCreate handlers and any other value is the onStart handler. Each
        // receives the clicked view.
        switch (this.kind) {
            case 0:
                NotesActivity.onCreate$lambda$8(this.activity, view);
                return;
            case 1:
                NotesActivity.onCreate$lambda$9(this.activity, view);
                return;
            default:
                NotesActivity.onStart$lambda$17(this.activity, view);
                return;
        }
    }
}
