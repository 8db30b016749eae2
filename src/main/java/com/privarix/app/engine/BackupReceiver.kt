/*
 * Runs a rule backup on the IO dispatcher when its broadcast arrives, using goAsync to keep the
 * broadcast open until the work ends.
 */
package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs a rule backup in the background when the broadcast arrives.
 */
class BackupReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext as? PrivaRixApp ?: return
        // finish() sits in finally, so the pending broadcast is released whether the backup
        // succeeds or throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                RuleIO.backupNow(app)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }
}
