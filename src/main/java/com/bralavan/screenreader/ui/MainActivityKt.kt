/*
 * Lists installed accessibility services from the system AccessibilityManager and turns a
 * component string into a readable name. serviceName compares entries after A11yList.normalize on
 * both sides, then falls back to the application label of the package part, then to that package
 * text itself.
 */
package com.bralavan.screenreader.ui

import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.bralavan.screenreader.shizuku.A11yList

private val LITE = false

/** Installed accessibility services as (flattened component name, label) pairs, unique by component and sorted by label. */
fun services(c: Context): List<Pair<String, String>> = runCatching {
    val m = c.getSystemService(AccessibilityManager::class.java)
    // If m is null, !! throws, and runCatching turns that or any other failure into an empty list.
    m!!.installedAccessibilityServiceList.map {
        val si = it.resolveInfo.serviceInfo
        val cn = ComponentName(si.packageName, si.name)
        // A null or blank label falls back to the package name.
        Pair(cn.flattenToString(), it.resolveInfo.loadLabel(c.packageManager)?.toString()?.takeIf { it.isNotBlank() } ?: si.packageName)
    }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
}.getOrDefault(emptyList())

fun serviceName(c: Context, comp: String): String {
    val wanted = A11yList.normalize(comp)
    return services(c).firstOrNull { A11yList.normalize(it.first) == wanted }?.second
        ?: comp.substringBefore('/').let {
            // getApplicationInfo throws for a package that is not installed, so the bare package
            // part is returned; for example, "com.x/.Svc" yields "com.x".
            runCatching { c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(it, 0)).toString() }.getOrDefault(it)
        }
}
