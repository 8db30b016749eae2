/*
 * Keeps four button labels as long-lived lambda values that PermissionNeedsCard and RecorderCard
 * pass as Box content. The cards therefore reuse the same objects instead of building new lambdas
 * on each composition, and each lambda still looks up its string when it runs.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.BoxScope

/**
 * (Named after its file: the Compose compiler generates ComposableSingletons$EditRuleCardsKt itself.)
 * Holds shared labels for the permission and recording buttons so each composition reuses one
 * instance.
 */
object ComposableSingletonsEditRuleCardsKt {

    internal val openSettingsLabel: @Composable BoxScope.() -> Unit = {
        Text(stringResource(R.string.perm_open_settings))
    }

    /**
     * Only the string resource differs between these four lambdas.
     */
    internal val grantLabel: @Composable BoxScope.() -> Unit = {
        Text(stringResource(R.string.perm_grant))
    }

    /**
     * Shown by RecorderCard's start button while no recording is running.
     */
    internal val startRecordingLabel: @Composable BoxScope.() -> Unit = {
        Text(stringResource(R.string.rec_start))
    }

    internal val cancelRecordingLabel: @Composable BoxScope.() -> Unit = {
        Text(stringResource(R.string.rec_cancel))
    }
}
