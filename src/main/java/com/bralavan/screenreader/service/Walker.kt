package com.bralavan.screenreader.service

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.core.Core
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

// Flattens an accessibility node tree into direct buffers for the core.
class Walker {
    var count = 0
        private set
    private var chars = 0
    private var buf: ByteBuffer = ByteBuffer.allocateDirect(48 * 1024).order(ByteOrder.LITTLE_ENDIAN)
    private var sbuf: ByteBuffer = ByteBuffer.allocateDirect(128 * 1024).order(ByteOrder.LITTLE_ENDIAN)
    private val rect = Rect()

    companion object {
        const val INTS = 10 + 2 // ints per node record
        const val MAX_DEPTH = 80 // depth cap; stops a cyclic node graph from hanging the walk
        const val TIME_BUDGET_MS = 120L // past this, only on-screen children are kept
        const val FULL_LIMIT = 6000
        const val SUBTREE_LIMIT = 3000
        const val FIRST_CAP_MS = 150L

        @SuppressLint("InlinedApi")
        const val PREFETCH =
            AccessibilityNodeInfo.FLAG_PREFETCH_SIBLINGS or AccessibilityNodeInfo.FLAG_PREFETCH_DESCENDANTS_DEPTH_FIRST

        /** Extras key under which Chrome reports a node's role. */
        const val CHROME_ROLE = "AccessibilityNodeInfo.chromeRole"

        fun child(n: AccessibilityNodeInfo, i: Int): AccessibilityNodeInfo? =
            runCatching {
                if (Build.VERSION.SDK_INT >= 33) n.getChild(i, PREFETCH)
                else @Suppress("DEPRECATION") n.getChild(i)
            }.getOrNull()

        /** Root node of a window, or null if it can't be fetched. */
        fun root(w: AccessibilityWindowInfo): AccessibilityNodeInfo? = runCatching {
            if (Build.VERSION.SDK_INT >= 33) w.getRoot(PREFETCH)
            else @Suppress("DEPRECATION") w.getRoot()
        }.getOrNull()

        /** Flag bits. */
        private const val HEADING = 1 shl 10
        private const val PASSWORD = 1 shl 11
        private const val MULTILINE = 1 shl 12
        private const val A11Y_FOCUSED = 1 shl 13
        private const val IMPORTANT = 1 shl 14
        private const val SR_FOCUSABLE = 1 shl 15
        private const val HINT_SHOWING = 1 shl 16

        private const val SCROLL_DOWN = 1 shl 21
        private const val SCROLL_UP = 1 shl 22
        private const val EXPANDABLE = 1 shl 19
        private const val COLLAPSIBLE = 1 shl 20
        /** Text carries clickable spans (links). */
        private const val HAS_LINK = 1 shl 27
        private const val COLLECTION = 1 shl 17
        private const val COLLECTION_ITEM = 1 shl 18
    }

    /** Copies up to 2000 chars of text, turning record and field separators into spaces. */
    private fun clean(s: CharSequence?) {
        if (s == null) return
        val n = minOf(s.length, 2000)
        ensureChars(n)
        var off = chars * 2
        for (i in 0 until n) {
            val c = s[i]
            // Separators are swapped out so stray ones in node text cannot split a field or record
            // early.
            sbuf.putChar(off, if (c == '\u001e' || c == '\u001f') ' ' else c)
            off += 2
        }
        chars += n
    }

    private fun ensure() {
        // Twelve ints, forty-eight bytes per node.
        if ((count + 1) * INTS * 4 <= buf.capacity()) return
        // Doubling is enough here because one record is always smaller than the current capacity.
        val nb = ByteBuffer.allocateDirect(buf.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Only the records written so far are copied; the rest of the new buffer is unwritten.
        for (i in 0 until count * INTS) nb.putInt(i * 4, buf.getInt(i * 4))
        buf = nb
    }

    private fun ensureChars(more: Int) {
        if ((chars + more) * 2 <= sbuf.capacity()) return
        var cap = sbuf.capacity() * 2
        // One call can ask for up to 2000 chars, so doubling repeats until the request fits.
        while (cap < (chars + more) * 2) cap *= 2
        val nb = ByteBuffer.allocateDirect(cap).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until chars) nb.putChar(i * 2, sbuf.getChar(i * 2))
        sbuf = nb
    }

    private fun sep(c: Char) {
        // Node records end with a record separator; their fields are split by a unit separator.

        ensureChars(1); sbuf.putChar(chars * 2, c); chars++
    }

    fun add(n: AccessibilityNodeInfo, depth: Int, nodes: NodeTable?, win: Int) {
        ensure()
        var f = 0
        if (n.isVisibleToUser) f = f or (1 shl 0)
        if (n.isClickable) f = f or (1 shl 1)
        if (n.isLongClickable) f = f or (1 shl 2)
        if (n.isFocusable) f = f or (1 shl 3)
        if (n.isCheckable) f = f or (1 shl 4)
        if (n.isChecked) f = f or (1 shl 5)
        if (n.isSelected) f = f or (1 shl 6)
        if (n.isEnabled) f = f or (1 shl 7)
        if (n.isEditable) f = f or (1 shl 8)
        if (n.isScrollable) f = f or (1 shl 9)
        if (Build.VERSION.SDK_INT >= 28 && n.isHeading) f = f or HEADING
        if (n.isPassword) f = f or PASSWORD
        if (n.isMultiLine) f = f or MULTILINE
        if (n.isAccessibilityFocused) f = f or A11Y_FOCUSED
        if (n.isImportantForAccessibility) f = f or IMPORTANT
        if (Build.VERSION.SDK_INT >= 28 && n.isScreenReaderFocusable) f = f or SR_FOCUSABLE
        if (n.isShowingHintText) f = f or HINT_SHOWING
        if (n.liveRegion != 0) f = f or (1 shl 23)
        if (n.isFocused) f = f or (1 shl 24)
        if (n.isContextClickable) f = f or (1 shl 25)
        if (n.isDismissable) f = f or (1 shl 26)
        val st = n.text
        if (st is Spanned && st.getSpans(
                0, st.length, ClickableSpan::class.java
            ).isNotEmpty()
        ) {
            f = f or HAS_LINK
        }
        val coll = n.collectionInfo
        val item = n.collectionItemInfo
        if (coll != null) f = f or COLLECTION
        if (item != null) f = f or COLLECTION_ITEM
        // Scroll and expand/collapse actions, looked up only on scrollable nodes or nodes with children.
        if (n.isScrollable || n.childCount > 0) for (a in n.actionList) when (a.id) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> f = f or SCROLL_DOWN
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> f = f or SCROLL_UP
            AccessibilityNodeInfo.ACTION_EXPAND -> f = f or EXPANDABLE
            AccessibilityNodeInfo.ACTION_COLLAPSE -> f = f or COLLAPSIBLE
        }
        n.getBoundsInScreen(rect)
        // Range position as a percent; -1 when there is no usable range.
        val range = n.rangeInfo
        val pct =
            if (range != null && range.max > range.min) (((range.current - range.min) * 100f) / (range.max - range.min)).toInt() else -1
        val base = count * INTS * 4
        // Record layout, each field four bytes: hash, depth, flags, bounds left, top, right,
        // bottom, row, column, range percent, row count, column count.
        buf.putInt(base + 0, n.hashCode())
        buf.putInt(base + 4, depth)
        buf.putInt(base + 8, f)
        buf.putInt(base + 12, rect.left)
        buf.putInt(base + 16, rect.top)
        buf.putInt(base + 20, rect.right)
        buf.putInt(base + 24, rect.bottom)
        // Fields absent on a node are written as -1 so the core can tell them from a real index of
        // zero.
        buf.putInt(base + 28, item?.rowIndex ?: -1)
        buf.putInt(base + 32, item?.columnIndex ?: -1)
        buf.putInt(base + 36, pct)
        buf.putInt(base + 40, coll?.rowCount ?: -1)
        buf.putInt(base + 44, coll?.columnCount ?: -1)
        // The eight text fields are always written in this order, each ending in a unit separator,
        // even when empty, so the core can split them by position.
        clean(n.className)
        sep('\u001F')
        clean(n.text)
        sep('\u001F')
        clean(n.contentDescription)
        sep('\u001F')
        clean(n.hintText)
        sep('\u001F')
        if (Build.VERSION.SDK_INT >= 30) clean(n.stateDescription)
        sep('\u001F')
        if (Build.VERSION.SDK_INT >= 28) clean(n.paneTitle)
        sep('\u001F')
        // Reading extras may fail; then the role field stays empty.
        clean(runCatching { n.extras }.getOrNull()
            ?.takeUnless { it.isEmpty }
            ?.getCharSequence(CHROME_ROLE))
        sep('\u001F')
        clean(n.viewIdResourceName)
        // The last field ends in a record separator instead, closing this node's text.
        sep('\u001E')
        count++
        if (nodes != null) {
            // Table lookups are keyed on window ID plus node hash.
            nodes.put(win.toLong() shl 32 or (n.hashCode().toLong() and 0xffffffffL), n)
        }
    }

    /** Hands the buffers filled by the last walk to the core. */
    fun send(win: Int, gen: Int, fen: Boolean) {
        Core.nodes(win, gen, fen, buf, count, sbuf, chars)
    }

    /** True when the last walk ended at the wall clock rather than finishing naturally. */
    var capped = false
        private set

    fun reset() {
        count = 0
        chars = 0
    }

    // Explicit stack for the iterative walk, with the depth of each entry alongside.
    private var stack = arrayOfNulls<AccessibilityNodeInfo>(256)
    private var depths = IntArray(256)
    private var kids = arrayOfNulls<AccessibilityNodeInfo>(64) // scratch for one node's children; grows as needed
    fun walk(
        root: AccessibilityNodeInfo,
        win: Int,
        map: NodeTable,
        cap: Int,
        myGen: AtomicInteger? = null,
        gen: Int = 0,
        // Wall-clock cap in ms. 0 = run to cap or empty.
        maxMs: Long = 0L,
    ): Boolean {
        // Counts are reset but buffer contents are not cleared; readers rely on count and chars
        // alone.
        reset()
        capped = false
        val half = cap / 2
        val t0 = SystemClock.uptimeMillis()
        // With a time cap, only on-screen children are kept from the start.
        var vis = maxMs > 0L
        // Iterative, pre-order.
        var sp = 1; stack[0] = root; depths[0] = 0
        // The cap is checked before each pop, so count never exceeds cap; with cap 6000, vis turns
        // on after 3000 records.
        while (sp > 0 && count < cap) {
            sp--
            // Release each slot as it is popped.
            val n = stack[sp]!!; val depth = depths[sp]; stack[sp] = null
            add(n, depth, map, win)
            // A new tree has replaced this one. Bail without clobbering.
            if (myGen != null && count and 63 == 0 && myGen.get() != gen) {
                while (sp > 0) stack[--sp] = null
                return false
            }
            // The clock is read every 16 nodes, and only while work remains on the stack, so a
            // walk that just finished is never marked capped.
            if (maxMs > 0L && count and 15 == 0 && sp > 0 && SystemClock.uptimeMillis() - t0 > maxMs) {
                capped = true; break
            }
            // Past half the cap or the time budget, keep only on-screen children.
            if (!vis && (count >= half || count and 63 == 0 && SystemClock.uptimeMillis() - t0 > TIME_BUDGET_MS)) vis =
                true
            // Depth cap, checked before any child is fetched.
            if (depth >= MAX_DEPTH) continue
            val cc = n.childCount
            // The scratch array grows to the largest child count seen and is never shrunk.
            if (kids.size < cc) kids = arrayOfNulls(cc)
            var kc = 0
            for (i in 0 until cc) {
                // A child that cannot be fetched is skipped, not treated as the end of the list.
                val ch = child(n, i) ?: continue
                if (vis && !ch.isVisibleToUser) continue
                kids[kc++] = ch
            }
            // Children are pushed in reverse so child 0 is popped first, keeping the record order
            // pre-order and left to right.
            while (kc > 0) {
                kc--
                if (sp == stack.size) { stack = stack.copyOf(sp * 2); depths = depths.copyOf(sp * 2) }
                stack[sp] = kids[kc]; depths[sp] = depth + 1; sp++; kids[kc] = null // Surrender each reference as we pop it.
            }
        }
        // Release whatever is left on the stack.
        while (sp > 0) stack[--sp] = null
        return true
    }
}
