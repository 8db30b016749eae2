package com.privarix.app.roles.home

import android.content.Context
import java.io.File

/**
 * File cache of the Home app list under filesDir, plus the last first-frame
 * timestamp.
 */
object HomeCache {
    @Volatile var lastFirstFrameMs: Long = -1

    private fun appsFile(ctx: Context) = File(ctx.filesDir, "home_apps_v1.txt")
    fun read(ctx: Context): String = try { appsFile(ctx).takeIf { it.exists() }?.readText() ?: "" } catch (e: Exception) { "" }
    // Written to a temporary file first, then renamed over the cache file.
    fun write(ctx: Context, s: String) { try { val f = File(ctx.filesDir, "home_apps_v1.tmp"); f.writeText(s); f.renameTo(appsFile(ctx)) } catch (e: Exception) {} }
}
