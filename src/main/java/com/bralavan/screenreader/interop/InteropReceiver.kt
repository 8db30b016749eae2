package com.bralavan.screenreader.interop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Receives inbound interop broadcasts; a sender naming this app's own package counts as local only
 * when the system names it as the sender too (Android 14+, when the sender shares its identity).
 */
class InteropReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val local = intent.getStringExtra("from") == context.packageName &&
            Build.VERSION.SDK_INT >= 34 && sentFromPackage == context.packageName

        resultCode = Interop.handle(
            intent.action,
            intent.getStringExtra(Interop.EXTRA_ACTION),
            intent.getStringExtra(Interop.EXTRA_TEXT),
            queue = intent.getBooleanExtra(Interop.EXTRA_QUEUE, true),
            local = local,
        )
    }
}
