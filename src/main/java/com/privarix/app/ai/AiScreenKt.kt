package com.privarix.app.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

// Content slots (mostly button labels) used by the AI screen.
val lambda1: @Composable () -> Unit = {}

/**
 * Labels sit in RowScope slots so they can be passed straight to Button-style content parameters
 * that expect a RowScope receiver.
 */
val lambda2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

val lambda3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_load_models)) }

/**
 * This label has no RowScope receiver, so it fits slots that take a plain composable, unlike its
 * neighbours.
 */
val lambda4: @Composable () -> Unit = { Text(stringResource(R.string.ai2_key_override)) }

val lambda5: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_key_override_clear)) }

val lambda6: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_save_settings)) }

val lambda7: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_test)) }

val lambda8: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_voice)) }

val lambda9: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_ask_fix)) }

val lambda10: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_confirm_save)) }

val lambda11: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_discard)) }
