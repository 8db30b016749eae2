/*
 * Composable content with a RowScope receiver; it draws only the given label as Text and does
 * nothing with the receiver.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope

class DeleteLabelButton(private val delLabel: String) : @Composable (RowScope) -> Unit {
    
    @Composable
    override fun invoke(receiver: RowScope) {
        Text(delLabel)
    }
}
