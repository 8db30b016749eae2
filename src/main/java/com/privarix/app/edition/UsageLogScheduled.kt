package com.privarix.app.edition

import android.content.Context
import android.content.Intent
import com.privarix.app.sched.ScheduledTasksActivity

/** Opens the scheduled tasks screen. */
internal fun UsageLogScheduled(ctx: Context): () -> Unit = { ctx.startActivity(Intent(ctx, ScheduledTasksActivity::class.java)) }
