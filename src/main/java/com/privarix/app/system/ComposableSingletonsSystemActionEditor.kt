/*
 * Keeps reusable composable lambdas for the hotspot settings fields, each showing one string
 * resource as a Text, so every caller shares one lambda instance.
 */
package com.privarix.app.system

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal object ComposableSingletonsSystemActionEditor {
    internal val hotspotSsidLabel: @Composable (() -> Unit) = { Text(stringResource(R.string.sys_hotspot_ssid)) }
    internal val hotspotPassLabel: @Composable (() -> Unit) = { Text(stringResource(R.string.sys_hotspot_pass)) }
    internal val hotspotPassHint: @Composable (() -> Unit) = { Text(stringResource(R.string.sys_hotspot_pass_hint)) }
}
