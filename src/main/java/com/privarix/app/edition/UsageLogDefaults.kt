package com.privarix.app.edition

import android.content.Context
import android.content.Intent
import com.privarix.app.roles.DefaultsActivity

/** Opens the defaults screen. */
internal fun UsageLogDefaults(ctx: Context): () -> Unit = { ctx.startActivity(Intent(ctx, DefaultsActivity::class.java)) }
