/*
 * Dialog button listener bound to one note. On a click it passes that note to a NotesActivity
 * method picked by kind, and it ignores which dialog and which button fired.
 */
package com.privarix.app.roles.notes;

import android.content.DialogInterface;

/** Notes detail / delete dialog click handlers. */
public final class NotesDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NotesActivity activity;
    /**
     * Captured when the listener was built, so a later click acts on this same reference.
     */
    public final NotesStore.Note note;

    public NotesDialogClickListener(NotesActivity notesActivity, NotesStore.Note note, int i) {
        this.kind = i;
        this.activity = notesActivity;
        this.note = note;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kind 1 goes through confirmAndDelete, while any value from 2 up, and any negative, calls
        // delete with no such step.
        switch (this.kind) {
            case 0:
                this.activity.speak(this.note);
                return;
            case 1:
                this.activity.confirmAndDelete(this.note);
                return;
            default:
                this.activity.delete(this.note);
                return;
        }
    }
}
