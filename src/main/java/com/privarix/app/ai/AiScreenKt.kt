/*
 * Holds the AI screen's composable label slots: each renders one string resource as Text, and most
 * take a RowScope receiver so they can be passed directly as button content.
 */
package com.privarix.app.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

// Content slots (mostly button labels) used by the AI screen.
val emptyContent: @Composable () -> Unit = {}

val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

val loadModelsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_load_models)) }

/**
 * Unlike the other labels, this slot has no RowScope receiver, so it fits a content parameter
 * typed () -> Unit rather than a button's row content.
 */
val keyOverrideLabel: @Composable () -> Unit = { Text(stringResource(R.string.ai2_key_override)) }

val clearKeyOverrideLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_key_override_clear)) }

val saveSettingsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_save_settings)) }

val testLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai2_test)) }

val voiceLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_voice)) }

val askFixLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_ask_fix)) }

val confirmSaveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_confirm_save)) }

/**
 * Each label reads its string during composition, so the text is resolved from the current
 * resources.
 */
val discardLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_discard)) }
