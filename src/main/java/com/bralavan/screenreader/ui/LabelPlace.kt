/*
 * Turns an element key into a spoken description. A key without "|#" resolves directly to a
 * friendly resource-id name. Otherwise, the part after "|#" names the container, which is wrapped
 * by inside and placed after the unnamed text. Names containing digits or slashes fall back to
 * unnamed.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.ResourceIdNames

object LabelPlace {

    private val TRAIL = ("(?:/\\d+)+$").toRegex()

    private fun name(key: String): String? {
        if (!key.contains(":id/")) return null
        val nice = ResourceIdNames.friendly(key) ?: return null
        val t = nice.trim()
        if (t.isEmpty() || t.contains('/') || t.any { it.isDigit() }) return null
        return t
    }

    fun describe(key: String, unnamed: String, inside: (String) -> String): String {
        val at = key.indexOf("|#")
        if (at < 0) return name(key) ?: unnamed
        // Example: for "…|#pkg:id/list/3/0", the part after "|#" is "pkg:id/list/3/0", and TRAIL
        // strips "/3/0" to leave "pkg:id/list".
        val loc = TRAIL.replace(key.substring(at + 2), "")
        val inner = name(loc) ?: return unnamed
        return "$unnamed ${inside(inner)}"
    }

    fun summary(app: String, key: String, sep: String, unnamed: String, inside: (String) -> String): String {
        val desc = describe(key, unnamed, inside)
        return if (app.isNotEmpty()) "$app$sep$desc" else desc
    }
}
