package com.privarix.app.lightning.live

import android.content.Context
import androidx.core.content.ContextCompat
import com.privarix.app.R

/** Starts Live when it is off, else stops it; (started or stopped, the message to show). */
object LiveToggle {

    fun toggle(context: Context): Pair<Boolean, String> = try {
        if (LiveService.status.value.phase == LiveService.Phase.OFF ||
                LiveService.status.value.phase == LiveService.Phase.ERROR) {
            ContextCompat.startForegroundService(context, LiveService.intent(context, "fmd.live.START"))
            true to context.getString(R.string.live_start)
        } else {
            context.startService(LiveService.intent(context, "fmd.live.STOP"))
            true to context.getString(R.string.live_stop)
        }
    } catch (e: Exception) {
        false to context.getString(R.string.live_failed)
    }
}
