package com.bralavan.screenreader.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * The activities another app lets others start, for the launch-activity action, whose parameter
 * is the flattened component "package/class".
 */
object ActivityList {

    class Item(val cls: String, val label: String)

    /** Exported activities of pkg, by label; empty when the app is not installed. */
    fun of(c: Context, pkg: String): List<Item> = try {
        val pm = c.packageManager
        (pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities ?: emptyArray())
            .filter { it.exported && it.enabled }
            .map { Item(it.name, it.loadLabel(pm).toString() + " (" + it.name.substringAfterLast('.') + ")") }
            .sortedBy { it.label.lowercase() }
    } catch (_: Throwable) {
        emptyList()
    }

    fun param(pkg: String, cls: String): String = ComponentName(pkg, cls).flattenToString()

    /** Package and class of a parameter, or null when it names no component. */
    fun split(spec: String): Pair<String, String>? =
        ComponentName.unflattenFromString(spec.trim())?.let { Pair(it.packageName, it.className) }
}
