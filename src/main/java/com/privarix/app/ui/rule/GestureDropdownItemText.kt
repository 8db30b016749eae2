/*
 * Composable row text bound to a single GestureType; each menu row gets its own instance and
 * renders with default Text styling and no extra modifier.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.data.model.GestureType

internal class GestureDropdownItemText(
    private val gesture: GestureType,
) : @Composable () -> Unit {
    /**
     * Shows one gesture's label, looked up from its string resource.
     */
    @Composable
    override fun invoke() {
        Text(stringResource(gesture.labelRes))
    }
}
