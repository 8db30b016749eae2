package com.privarix.app.lightning.live

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.privarix.app.R

/**
 * Starts Gemini Live when it is off and stops it otherwise, as LiveActivity's main button does,
 * for a shortcut or a rule action. Returns whether it could, and the text to tell the user.
 */
object LiveToggle {
    fun toggle(c: Context): Pair<Boolean, String> = try {
        if (LiveService.status.value.phase == LiveService.Phase.OFF) {
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                false to c.getString(R.string.live_err_mic)
            else {
                ContextCompat.startForegroundService(c, LiveService.intent(c, "fmd.live.START"))
                true to c.getString(R.string.live_connecting)
            }
        } else {
            c.startService(LiveService.intent(c, "fmd.live.STOP"))
            true to c.getString(R.string.live_off)
        }
    } catch (e: Exception) {
        false to c.getString(R.string.live_err_connect)
    }
}
