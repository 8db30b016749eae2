/*
 * Row content for a picked contact, shown as a single Text with the display name on the first line
 * and the phone number on the second.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.PickedContact

class ContactButtonContent(private val contact: PickedContact) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        Text(text = contact.displayName + "\n" + contact.phoneNumber)
    }
}
