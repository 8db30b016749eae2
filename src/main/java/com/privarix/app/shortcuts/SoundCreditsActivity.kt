/*
 * Shows the bundled sound credits on one scrollable Compose screen. onCreate reads the asset text
 * once, splits it into blocks on blank lines, then draws a title, an intro and one text per block.
 */
package com.privarix.app.shortcuts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.theme.PrivaRixTheme

/**
 * Third-party sound attributions (bundled under assets/credits/sounds.txt).
 */
class SoundCreditsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If opening or reading the asset fails, the text is empty. The screen then shows only the
        // title and intro, with no error.
        val text = try {
            assets.open("credits/sounds.txt").bufferedReader().readText()
        } catch (e: Exception) {
            ""
        }
        // Blank lines separate the credit blocks.
        val blocks = text.split("\n\\s*\n".toRegex()).map { it.trim() }.filter { it.isNotEmpty() }
        setContent {
            PrivaRixTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The scroll modifier comes before padding, so the 16dp inset sits inside the
                    // scrolled content and moves with it.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // Marking the title as a heading lets screen readers jump to it.
                        Text(
                            stringResource(R.string.credits_title),
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                        )
                        Text(
                            stringResource(R.string.credits_intro),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                        // Blocks keep file order, and lines holding only whitespace also count as
                        // separators. For example, "A\n  \nB" gives "A" tagged credits_0 and "B"
                        // tagged credits_1.
                        blocks.forEachIndexed { i, block ->
                            Text(
                                block,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .padding(vertical = 4.dp)
                                    .testTag("credits_$i"),
                            )
                        }
                    }
                }
            }
        }
    }
}
