package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/** Label of the No button: the controller's custom text if set, otherwise the default "No" string. */
internal fun TalkTabNoLabel(ctl: LightningController): @Composable RowScope.() -> Unit = {
    Text(stringResource(if (ctl.confirmNo != 0) ctl.confirmNo else R.string.lt_no))
}
