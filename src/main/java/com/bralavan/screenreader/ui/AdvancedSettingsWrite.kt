/*
 * Callback that hands the chosen Uri to the activity's settings writer.
 */
package com.bralavan.screenreader.ui

import android.net.Uri

class AdvancedSettingsWrite(private val activity: MainActivity) : (Uri) -> Unit {
    override operator fun invoke(uri: Uri) { activity.settingsWrite(uri) }
}
