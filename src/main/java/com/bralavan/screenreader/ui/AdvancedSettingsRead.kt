/*
 * Callback that hands the chosen Uri to the activity's settings reader.
 */
package com.bralavan.screenreader.ui

import android.net.Uri

class AdvancedSettingsRead(private val activity: MainActivity) : (Uri) -> Unit {
    override operator fun invoke(uri: Uri) { activity.settingsRead(uri) }
}
