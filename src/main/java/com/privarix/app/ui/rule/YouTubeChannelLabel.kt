/*
 * Shows the localized yt_field_channel string as a receiver-less composable, so it fits any plain
 * slot.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal val YouTubeChannelLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yt_field_channel))
}
