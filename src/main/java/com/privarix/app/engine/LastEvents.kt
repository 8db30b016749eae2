package com.privarix.app.engine

import android.content.Context

/**
 * Small SharedPreferences cache of the last event values; each value is
 * truncated to 2000 characters.
 */
object LastEvents {
    private const val PREFS = "fmd_last"
    fun put(ctx: Context, vararg kv: Pair<String, String>) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // A value of 2500 characters is stored as its first 2000; each key keeps only its last
        // write.
        for ((k, v) in kv) p.putString(k, v.take(2000))
        p.apply()
    }
    /**
     * A missing key and a stored null both read as an empty string.
     */
    fun get(ctx: Context, key: String): String =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "") ?: ""
}
