package com.privarix.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.ui.common.BarTitle

/**
 * Composable lambdas for the sectioned home layout, held once here and shared rather than rebuilt
 * on each recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsSectionsHome {
    /**
     * Every section title passes true to BarTitle; lambda1 here also uses the app name, as lambda1
     * in ComposableSingletonsHomeScreen does.
     */
    internal val lambda1: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.app_name), true) }

    /**
     * Wraps lambda1 in a TopAppBar. Both values are initialized in order in this object, so lambda1
     * must be declared above this line.
     */
    internal val lambda2: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.lambda1) }

    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_accessibility))
    }

    internal val lambda4: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.home_sec_rules), true) }

    /**
     * Same pattern as lambda2, but wrapping the rules section title.
     */
    internal val lambda5: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.lambda4) }

    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_rule))
    }

    /**
     * Uses a LazyItemScope receiver, so it can only be emitted as an item inside a lazy list.
     */
    internal val lambda7: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.rules_none),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

    internal val lambda8: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rules_tools)) }

    internal val lambda9: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete)) }

    internal val lambda10: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    /**
     * The only lambda in this object with no receiver that takes plain Text.
     */
    internal val lambda11: @Composable () -> Unit =
        { Text(stringResource(R.string.rules_delete_confirm)) }

    internal val lambda12: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.templates)) }

    internal val lambda13: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.variables)) }

    internal val lambda14: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_export))
    }

    internal val lambda15: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_title)) }

    internal val lambda16: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.home_sec_about), true) }

    /**
     * Same pattern for the about section; lambda16 must stay declared above it.
     */
    internal val lambda17: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.lambda16) }

    internal val lambda18: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rules_back_home)) }
}
