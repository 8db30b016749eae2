/*
 * Requests fine and coarse location permission on start and closes when the user answers. If
 * SpeakLocation.granted then reports access, it runs SpeakLocation and speaks each result through
 * Core.speak.
 */
package com.bralavan.screenreader.ui

import android.Manifest
import android.app.Activity
import android.os.Bundle
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.SpeakLocation

class LocationPermActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            69,
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(requestCode, perms, res)
        // The application context is taken before finish so that it remains valid after the
        // activity ends.
        val app = applicationContext
        finish()
        if (SpeakLocation.granted(app)) {
            SpeakLocation.run(app) { Core.speak(it, false, false) }
        }
    }
}
