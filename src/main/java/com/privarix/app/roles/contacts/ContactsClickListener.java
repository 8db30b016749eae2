/*
 * Click listener for ContactsActivity buttons. It holds the activity and a kind fixed at
 * construction, and calls addUi for kind 0 or lookupUi for every other value.
 */
package com.privarix.app.roles.contacts;

import android.view.View;

/** ContactsActivity button click handlers. */
public final class ContactsClickListener implements View.OnClickListener {
    public final int kind;
    public final ContactsActivity activity;

    public ContactsClickListener(ContactsActivity contactsActivity, int i) {
        this.kind = i;
        this.activity = contactsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // There is no range check on kind, so any value other than 0, negatives included, reaches
        // lookupUi.
        switch (this.kind) {
            case 0:
                this.activity.addUi();
                return;
            default:
                this.activity.lookupUi();
                return;
        }
    }
}
