package com.privarix.app.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

/**
 * Title text of a top app bar, kept to one line. With heading set, screen readers announce it as a
 * heading.
 */
@Composable
fun BarTitle(text: String, heading: Boolean = false) {
    Text(
        text,
        modifier = if (heading) Modifier.semantics { heading() } else Modifier,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
