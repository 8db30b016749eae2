package com.privarix.app.roles.home

import android.content.Context

/** Favourite Home apps, persisted in their own prefs file. */
object HomeFavs {
    private const val P = "fmd_home_favs"
    fun all(ctx: Context): Set<String> =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getStringSet("", emptySet()) ?: emptySet()
    fun toggle(ctx: Context, pkg: String) {
        val cur = all(ctx).toMutableSet()
        if (!cur.add(pkg)) cur.remove(pkg)
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putStringSet("", cur).apply()
    }
    /** Removes a favourite stored under a bare package key. */
    fun removeLegacy(ctx: Context, pkg: String) {
        val cur = all(ctx).toMutableSet()
        if (cur.remove(pkg)) ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putStringSet("", cur).apply()
    }

    /** Idempotent set: on=true guarantees membership,
     *  on=false non-membership, regardless of current state. */
    fun set(ctx: Context, key: String, on: Boolean) {
        val cur = all(ctx).toMutableSet()
        if (on) cur.add(key) else cur.remove(key)
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putStringSet("", cur).apply()
    }
}
