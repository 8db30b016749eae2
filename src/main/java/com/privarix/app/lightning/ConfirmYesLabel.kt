/*
 * Draws the yes button's text inside the button's RowScope, taking the string resource id from the
 * controller's confirmYes.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/** Confirm button label: the controller's custom "yes" text, or the default one. */
internal class ConfirmYesLabel(private val ctl: LightningController) : @Composable (RowScope) -> Unit {
    /**
     * A confirmYes value of zero means no custom text, so the default yes string is used.
     */
    @Composable
    override fun invoke(p1: RowScope) {
        // Any nonzero confirmYes must be a real string resource id, because stringResource throws
        // for an id it cannot find.
        Text(
            text = stringResource(if (ctl.confirmYes != 0) ctl.confirmYes else R.string.lt_yes)
        )
    }
}
