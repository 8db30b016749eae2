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
     * Every section title passes true to BarTitle; homeTitle here also uses the app name, as title
     * in ComposableSingletonsHomeScreen does.
     */
    internal val homeTitle: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.app_name), true) }

    /**
     * Wraps homeTitle in a TopAppBar. Both values are initialized in order in this object, so homeTitle
     * must be declared above this line.
     */
    internal val homeTopBar: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.homeTitle) }

    internal val openAccessibilityLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_accessibility))
    }

    internal val rulesTitle: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.home_sec_rules), true) }

    /**
     * Same pattern as homeTopBar, but wrapping the rules section title.
     */
    internal val rulesTopBar: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.rulesTitle) }

    internal val addRuleLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_rule))
    }

    /**
     * Uses a LazyItemScope receiver, so it can only be emitted as an item inside a lazy list.
     */
    internal val noRulesItem: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.rules_none),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

    internal val toolsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rules_tools)) }

    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete)) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    /**
     * The only lambda in this object with no receiver that takes plain Text.
     */
    internal val deleteConfirmText: @Composable () -> Unit =
        { Text(stringResource(R.string.rules_delete_confirm)) }

    internal val templatesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.templates)) }

    internal val variablesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.variables)) }

    internal val importExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_export))
    }

    internal val aiLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_title)) }

    internal val aboutTitle: @Composable () -> Unit =
        { BarTitle(stringResource(R.string.home_sec_about), true) }

    /**
     * Same pattern for the about section; aboutTitle must stay declared above it.
     */
    internal val aboutTopBar: @Composable () -> Unit =
        { TopAppBar(title = ComposableSingletonsSectionsHome.aboutTitle) }

    internal val backHomeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rules_back_home)) }
}
