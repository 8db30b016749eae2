/*
 * Holds ready-made composable lambdas for the home screen's bar and labels as values on one
 * object, so callers can pass the same lambda each time instead of building a new one. Each lambda
 * looks up its string resource only when it runs during composition.
 */
package com.privarix.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.ui.common.BarTitle

object ComposableSingletonsHomeScreen {
    /**
     * Calls BarTitle with just the app name.
     */
    internal val title: @Composable () -> Unit = { BarTitle(stringResource(R.string.app_name)) }

    /**
     * The settings string goes to contentDescription, not visible text, so screen readers announce
     * it.
     */
    internal val settingsIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Settings,
                contentDescription = stringResource(R.string.settings),
            )
        }

    /**
     * The icon is the Add icon; the text shown to screen readers comes from the add_rule
     * string.
     */
    internal val addRuleIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Add,
                contentDescription = stringResource(R.string.add_rule),
            )
        }

    /**
     * The RowScope receiver lets this lambda fill a row-scoped content slot, such as a button's
     * content; the lambda itself never uses the receiver.
     */
    internal val openAccessibilityLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_accessibility))
    }

    internal val templatesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.templates))
    }

    internal val variablesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.variables))
    }

    internal val importExportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_export))
    }

    internal val aiLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_title))
    }
}
