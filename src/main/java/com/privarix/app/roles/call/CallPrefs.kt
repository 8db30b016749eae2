package com.privarix.app.roles.call

import android.content.Context
import android.content.SharedPreferences

/** The defaults screen's call and SMS options: announce the caller, read incoming SMS aloud. */
object CallPrefs {
    private const val P = "fmd_call_prefs"

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun announceOn(c: Context): Boolean = sp(c).getBoolean("announce", false)
    fun setAnnounce(c: Context, v: Boolean) { sp(c).edit().putBoolean("announce", v).apply() }

    fun readSmsOn(c: Context): Boolean = sp(c).getBoolean("read_sms", false)
    fun setReadSms(c: Context, v: Boolean) { sp(c).edit().putBoolean("read_sms", v).apply() }
}
