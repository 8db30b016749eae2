package com.privarix.app.edition

import android.content.Context
import android.content.Intent
import com.privarix.app.roles.call.CallManageActivity

/** Opens the call management screen. */
internal fun UsageLogCallManage(ctx: Context): () -> Unit = { ctx.startActivity(Intent(ctx, CallManageActivity::class.java)) }
