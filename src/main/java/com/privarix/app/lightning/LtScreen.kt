package com.privarix.app.lightning

import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.delay

/**
 * The screen as the accessibility service sees it: every node of its windows, the visible text,
 * and a signature that changes when the screen does. Empty when the service is off.
 */
object LtScreen {

    /** Calls [block] with every node of every window, in tree order (the active window when the service lists none). */
    fun withAllViews(block: (AccessibilityNodeInfo) -> Unit) {
        val service = GestureAccessibilityService.instance ?: return
        val roots = try { service.windows.mapNotNull { it.root } } catch (_: Exception) { emptyList() }
            .ifEmpty { listOfNotNull(service.rootInActiveWindow) }
        fun walk(n: AccessibilityNodeInfo?, depth: Int) {
            if (n == null || depth > 60) return
            block(n)
            for (i in 0 until n.childCount) walk(n.getChild(i), depth + 1)
        }
        roots.forEach { walk(it, 0) }
    }

    /** The screen's text, one node a line, at most [max] characters. */
    fun text(max: Int): String {
        val sb = StringBuilder()
        withAllViews { n ->
            if (sb.length >= max) return@withAllViews
            val t = n.text?.toString()?.takeIf { it.isNotBlank() } ?: n.contentDescription?.toString()
            if (!t.isNullOrBlank()) sb.append(t.trim()).append('\n')
        }
        return sb.toString().take(max)
    }

    /** The current screen's package, classes and texts as one value: it changes when the screen does. */
    fun signature(): String {
        val sb = StringBuilder()
        withAllViews { n ->
            sb.append(n.packageName).append('/').append(n.className).append(':')
                .append(n.text ?: n.contentDescription ?: "").append(';')
        }
        return sb.toString()
    }

    /** Waits until the screen's signature differs from [before], at most [timeoutMs]; true when it changed. */
    suspend fun waitChange(before: String, timeoutMs: Long): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            if (signature() != before) return true
            delay(100L)
        }
        return false
    }
}
