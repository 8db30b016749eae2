/*
 * Helpers that the role tests share for finding views in a window's tree and tapping them by
 * label.
 */
package com.privarix.app.roles

import android.view.View
import android.view.ViewGroup

/** Every view under [root], in tree order. */
fun allViews(root: View): List<View> {
    val out = ArrayList<View>()
    fun walk(v: View) {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** The views of type [T] under [root], in tree order. */
inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

/** Clicks the first view whose description or text is [label]. */
fun clickLabelled(root: View, label: String) {
    // Matches exact text only; fails if no view matches or if performClick reports no handled
    // click.
    val v = allViews(root).firstOrNull {
        it.contentDescription?.toString() == label || (it as? android.widget.TextView)?.text?.toString() == label
    } ?: error("no view labelled $label")
    check(v.performClick())
}
