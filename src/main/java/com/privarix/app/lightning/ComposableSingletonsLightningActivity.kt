/*
 * Holds reusable composable lambdas for the lightning screen's app bar, tab and section labels,
 * buttons and hint. Each one draws a Text from a string resource. Because they are vals of a
 * singleton object, each lambda is built once and shared by every caller. stringResource looks the
 * text up at each composition, so labels follow the current locale and no Context is needed when
 * the object is created. topBar nests barTitle as its title slot, and lambdas with a RowScope
 * receiver fit only row-scoped slots, such as Material3 button content.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.ui.common.BarTitle

object ComposableSingletonsLightningActivityKt {
    /**
     * Passed as the title slot of topBar, so changing it changes the app bar title.
     */
    internal val barTitle: @Composable () -> Unit = { BarTitle(text = stringResource(R.string.lt_title)) }

    // App bar whose title slot is barTitle
    @OptIn(ExperimentalMaterial3Api::class)
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(title = barTitle)
    }

    /**
     * It has no receiver, so it fits plain composable slots and can't be passed where a RowScope
     * receiver is expected without wrapping.
     */
    internal val talkSectionLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.lt_section_talk)) }

    internal val settingsTabLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.lt_tab_settings))
    }

    /**
     * Like the other RowScope labels, its body never uses the receiver, which exists only so the
     * lambda's type matches row-scoped slots.
     */
    internal val newConversationLabel: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(R.string.lt_hist_new)) }

    internal val historyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.lt_hist_title)
        )
    }

    internal val noLabel: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(R.string.lt_no)) }

    internal val micSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_mic_settings))
    }

    /**
     * Unlike the action labels around it, this one has no receiver.
     */
    internal val typeHint: @Composable () -> Unit =
        { Text(text = stringResource(R.string.lt_type_hint)) }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_send))
    }

    internal val openLiveLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_open_live)) }

    internal val selfTestLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_selftest))
    }

    internal val clearErrorLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_last_error_clear)) }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_clear))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_close)) }

    /**
     * It reads an ai2_ resource rather than an lt_ one, so edits to the lt_ strings leave this
     * label unchanged.
     */
    internal val loadModelsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ai2_load_models))
    }

    internal val testProviderLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_test_provider)) }

    internal val openKeysLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_mykeys_open))
    }

    /**
     * It also sits outside the lt_ resource group and reads an fmd_ string.
     */
    internal val assistLastLogLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.fmd_assist_last_log)) }

    internal val sendUsageLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_usage_log_send))
    }

    internal val espeakTestLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_espeak_test)) }

    internal val testElevenLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_test_eleven))
    }

    internal val loadVoicesLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_voice_load)) }
}
