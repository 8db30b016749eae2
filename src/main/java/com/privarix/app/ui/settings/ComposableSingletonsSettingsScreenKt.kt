/*
 * Holds fixed composable lambdas for the settings screen: a top-bar title, a back icon, several
 * labels, a hint card, a notes body and a language title. Callers plug them into content slots,
 * with the RowScope lambdas fitting row-scoped slots and the ColumnScope one a column-scoped slot.
 * Each lambda resolves its text through stringResource during composition, so the shown text
 * follows the current locale and configuration.
 */
package com.privarix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import com.privarix.app.R
import com.privarix.app.edition.Edition
import com.privarix.app.ui.common.BarTitle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.heading

/**
 * (Named after its file: the Compose compiler generates ComposableSingletons$SettingsScreenKt itself.)
 * Each lambda is built once when this object loads and then reused, so it captures no per-call
 * state; anything that varies must be passed in by the caller.
 */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Passes the resolved settings string and a literal true to BarTitle positionally.
     */
    val settingsTitle: @Composable () -> Unit = { 
        BarTitle(
            stringResource(R.string.settings),
            true
        )
    }

    /**
     * The null contentDescription gives the icon no accessibility label of its own, and the
     * AutoMirrored variant flips the arrow in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = { 
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    val volumeResetLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.volume_reset_defaults)
        )
    }

    val instantResetLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.instant_reset_defaults)
        )
    }

    /**
     * Arrangement.Top and Alignment.Start are the Column defaults, so only the 16.dp padding
     * changes the layout here.
     */
    val mixReaderHintCard: @Composable ColumnScope.() -> Unit = { 
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // bodyMedium is read from MaterialTheme at composition, so the text follows whichever
            // theme wraps the caller.
            androidx.compose.material3.Text(
                text = stringResource(R.string.mix_reader_hint),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    val openReaderLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.mix_open_reader)
        )
    }

    /**
     * Whatever appears in this slot comes from Edition.ExtraFeatureSettings, which is called with
     * no arguments.
     */
    val extraFeatureSettings: @Composable () -> Unit = { 
        Edition.ExtraFeatureSettings()
    }

    val openAppPermissionsLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.open_app_permissions)
        )
    }

    val notesBody: @Composable () -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.notes_body),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val cancelLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.cancel)
        )
    }

    /**
     * mergeDescendants = false keeps this node's semantics separate from its children while the
     * heading flag is added.
     */
    val languageTitle: @Composable () -> Unit = { 
        androidx.compose.material3.Text(
            text = stringResource(R.string.lang_title),
            modifier = Modifier
                .semantics(
                    mergeDescendants = false
                ) { 
                    // Marking the text as a heading lets screen readers navigate to it by heading.
                    this.heading()
                }
        )
    }
}
