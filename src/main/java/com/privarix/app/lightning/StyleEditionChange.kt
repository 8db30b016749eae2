/*
 * Edition picker callback that parses the picked string with LtEdition.of; style handlers that
 * read this ed will then save under that edition.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Edition picker: only updates the selected edition state.
internal class StyleEditionChange(
    private val ed: MutableState<LtEdition>,
) : (String) -> Unit {
    /**
     * Only local state changes here; nothing is persisted until another handler does so.
     */
    override fun invoke(v: String) {
        ed.value = LtEdition.of(v)
    }
}
