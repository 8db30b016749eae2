/*
 * Opens the reader's settings through MixReader.openReaderSettings, using the given context, each
 * time it is invoked.
 */
package com.privarix.app.ui.settings

import android.content.Context
import com.privarix.app.util.MixReader

class OpenReaderSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        MixReader.openReaderSettings(context)
    }
}
