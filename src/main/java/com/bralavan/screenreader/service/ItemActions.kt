package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import kotlin.jvm.internal.Ref

// Per-item accessibility actions for the accessibility-focused element: its own
// standard actions, click / long-click inherited from a nearby ancestor,
// “Spell text”, and an OPEN LINK entry for each ClickableSpan in its text (a
// link embedded in a sentence is a span, not an accessibility action).
// cycle() steps through the list, performSelected() runs the selected entry,
// clear() closes the list, adjust() moves a range control up/down and
// content() speaks the item's whole content.
//
// While a list is open the service handles Double Tap itself, so the selected
// entry can be run with it.
internal object ItemActions {

    internal class Entry(val label: String, val run: () -> Boolean)

    @Volatile
    private var node: AccessibilityNodeInfo? = null

    @Volatile
    private var entries: List<Entry> = emptyList()

    @Volatile
    private var index = -1

    // Whether FLAG_SERVICE_HANDLES_DOUBLE_TAP was last requested on the
    // running service.
    @Volatile
    private var dtOn = false

    // Focus, selection, movement and show-on-screen actions are not offered.
    private val SKIP = setOf(
        AccessibilityNodeInfo.ACTION_FOCUS,
        AccessibilityNodeInfo.ACTION_CLEAR_FOCUS,
        AccessibilityNodeInfo.ACTION_SELECT,
        AccessibilityNodeInfo.ACTION_CLEAR_SELECTION,
        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
        AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
        AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY,
        AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
        AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT,
        AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT,
        AccessibilityNodeInfo.ACTION_SET_SELECTION,
        AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id,
    )

    // Append non-blank, not yet contained text to the builder, joined by ". ".
    private fun addContent(out: StringBuilder, text: CharSequence?) {
        val s = text?.toString()?.trim() ?: return
        if (s.isEmpty()) return
        // Text already contained anywhere in the output is skipped, so a label repeated by a
        // child, or a child's text that is part of its parent's description, is spoken once.
        if (out.contains(s)) return
        if (out.isNotEmpty()) out.append(". ")
        out.append(s)
    }

    // Depth/visit-capped walk over an item subtree gathering spoken content,
    // so a huge row can't hang on a pathological tree.
    private fun walkContent(
        visited: Ref.IntRef,
        out: StringBuilder,
        n: AccessibilityNodeInfo,
        depth: Int
    ) {
        // The counter is shared across the whole walk and incremented before the check, so at most
        // about 81 nodes are read, and nothing deeper than 8 levels below the item.
        if (visited.element++ > 80 || depth > 8) return
        addContent(out, n.contentDescription)
        addContent(out, n.text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // stateDescription is API 30+
            addContent(out, n.stateDescription)
        }
        addContent(out, n.hintText)
        val count = n.childCount
        for (i in 0 until count) {
            val c = try {
                n.getChild(i)
            } catch (_: Throwable) {
                null
            }
            if (c != null) walkContent(visited, out, c, depth + 1)
        }
    }

    // Best-effort read of the current accessibility focus; null on any failure
    // so callers degrade gracefully.
    private fun focused(ctx: ReaderService): AccessibilityNodeInfo? {
        val focus = try {
            ctx.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
        } catch (_: Throwable) {
            null
        }
        return focus
    }

    private fun handleDoubleTap(ctx: ReaderService, want: Boolean) {
        // Double Tap stays taken over while ocrDt asks for it, even when this list wants it
        // released, so closing the list cannot switch it off underneath the other user.
        val w = want || ctx.ocrDt
        // The flag is only posted when the wanted state changes; dtOn is updated at once, before
        // the post runs, so repeated calls in a row post at most one flip per change.
        if (dtOn == w) return
        dtOn = w
        ctx.main.post { setDoubleTapFlag(ctx, w) }
    }

    // Flip FLAG_SERVICE_HANDLES_DOUBLE_TAP on the live service so Double
    // Tap is (un)taken over. Runs under infoLock so concurrent flips can't
    // lose a flag via a read-modify-write race.
    private fun setDoubleTapFlag(ctx: ReaderService, want: Boolean) {
        try {
            // The serviceInfo read, flag change and write-back happen as one step under the shared
            // lock, so a concurrent update of other flags is not overwritten with a stale copy.
            synchronized(MixMode.infoLock) {
                val i = ctx.serviceInfo ?: return
                i.flags = if (want) i.flags or
                        AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP else
                    i.flags and AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP.inv()
                ctx.serviceInfo = i
            }
        } catch (_: Throwable) {
        }
    }

    fun syncDoubleTap(ctx: ReaderService) = handleDoubleTap(ctx, node != null)

    fun clear(ctx: ReaderService) {
        // Nothing to close when no list is open and Double Tap is not held, so this avoids
        // needless flag work.
        if (node == null && !dtOn) return
        node = null
        index = -1
        entries = emptyList()
        handleDoubleTap(ctx, false)
    }

    val selected: Boolean get() = node != null

    // The action list of a node, minus the ones we do not want to surface.
    fun actions(n: AccessibilityNodeInfo): List<AccessibilityNodeInfo.AccessibilityAction> {
        return try {
            val accessibilityActions = n.actionList
            val out = ArrayList<AccessibilityNodeInfo.AccessibilityAction>()
            for (action in accessibilityActions) {
                if (SKIP.contains(action.id)) continue
                out.add(action)
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // A human label for a standard action: its own description when the node
    // gave one, otherwise generic.
    fun label(ctx: ReaderService, a: AccessibilityNodeInfo.AccessibilityAction): String {
        val given = a.label?.toString()?.takeIf { it.isNotBlank() }
        if (given != null) return given
        return ctx.getString(
            when (a.id) {
                AccessibilityNodeInfo.ACTION_CLICK -> R.string.ia_click
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> R.string.ia_long
                AccessibilityNodeInfo.ACTION_DISMISS -> R.string.ia_dismiss
                AccessibilityNodeInfo.ACTION_EXPAND -> R.string.ia_expand
                AccessibilityNodeInfo.ACTION_COLLAPSE -> R.string.ia_collapse
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> R.string.ia_scroll_fwd
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> R.string.ia_scroll_back
                AccessibilityNodeInfo.ACTION_COPY -> R.string.ia_copy
                AccessibilityNodeInfo.ACTION_CUT -> R.string.ia_cut
                AccessibilityNodeInfo.ACTION_PASTE -> R.string.ia_paste
                else -> R.string.ia_other
            }
        )
    }

    // Build the per-item list: the node's own standard actions, then inherited
    // click / long-click from a clickable ancestor, then spoken spell-out, then
    // any OPEN LINK spans pulled out of the item's text. Entries with a label
    // already offered are dropped.
    fun build(ctx: ReaderService, n: AccessibilityNodeInfo): List<Entry> {
        val out = ArrayList<Entry>()
        val own = actions(n)
        for (a in own) {
            val id = a.id
            out.add(Entry(label(ctx, a)) {
                try {
                    n.performAction(id)
                } catch (_: Throwable) {
                    false
                }
            })
        }

        // Inherit click / long-click from an ancestor (up to four levels) when
        // the node itself lacks them, e.g. a TextView inside a clickable row.
        val ownHasClick = own.any { it.id == AccessibilityNodeInfo.ACTION_CLICK }
        val ownHasLong = own.any { it.id == AccessibilityNodeInfo.ACTION_LONG_CLICK }
        if (!ownHasClick || !ownHasLong) {
            var p = try {
                n.parent
            } catch (_: Throwable) {
                null
            }
            var hops = 0
            while (p != null && hops < 4) {
                val pacts = actions(p)
                val click = pacts.find { it.id == AccessibilityNodeInfo.ACTION_CLICK }
                val longClick = pacts.find { it.id == AccessibilityNodeInfo.ACTION_LONG_CLICK }
                if (click != null || longClick != null) {
                    val anc = p
                    if (!ownHasClick && click != null) {
                        // An inherited click is inserted at the front so it becomes the first
                        // entry reached when cycling forward; an inherited long-click goes after
                        // the node's own actions.
                        out.add(0, Entry(label(ctx, click)) {
                            try {
                                anc.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                            } catch (_: Throwable) {
                                false
                            }
                        })
                    }
                    if (!ownHasLong && longClick != null) {
                        out.add(Entry(label(ctx, longClick)) {
                            try {
                                anc.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
                            } catch (_: Throwable) {
                                false
                            }
                        })
                    }
                    // Only the nearest ancestor offering click or long-click is used; the search
                    // stops there even if it supplies just one of the two.
                    break
                }
                p = try {
                    p.parent
                } catch (_: Throwable) {
                    null
                }
                hops++
            }
        }

        // Spoken spell-out of the item's text.
        if (Spell.textOf(n).isNotEmpty()) {
            val spellLabel = ctx.getString(R.string.a_item_spell)
            out.add(Entry(spellLabel) { Spell.run(ctx); true })
        }

        // OPEN LINK: one entry per ClickableSpan in the item's text. A URLSpan
        // is opened with a VIEW intent, any other span is clicked on the main
        // handler.
        val ttf = try {
            n.text
        } catch (_: Throwable) {
            null
        }
        val links = ArrayList<Entry>()
        if (ttf is Spanned) {
            val spans = ttf.getSpans(0, ttf.length, ClickableSpan::class.java)
            for (span in spans) {
                // A negative start or end, meaning the span is no longer attached, falls back to
                // 0, so the subsequence call does not throw for a detached span.
                val start = ttf.getSpanStart(span).takeIf { it >= 0 } ?: 0
                val end = ttf.getSpanEnd(span).takeIf { it >= 0 } ?: 0
                val linkText = ttf.subSequence(start, end).toString().trim()
                // The link text is appended only when it differs from the whole item text.
                val msg = buildString {
                    append(ctx.getString(R.string.ia_open_link))
                    // When the link covers the whole item text, only "open link" is spoken, since
                    // the text itself is already known from the item.
                    if (linkText.isNotEmpty() && linkText != ttf.toString().trim()) append(": ").append(linkText)
                }
                links.add(Entry(msg) {
                    try {
                        if (span is android.text.style.URLSpan) {
                            ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(span.url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                        } else {
                            // Non-URL spans are clicked on the main handler; a throwaway View is
                            // passed because onClick requires one.
                            ctx.main.post { clickSpan(span, ctx) }
                        }
                        true
                    } catch (_: Throwable) { false }
                })
            }
        }

        // Keep only the first entry for each label.
        val seen = java.util.HashSet<String>()
        val filtered = ArrayList<Entry>(out.size + links.size)
        // Own and inherited actions are added before links, so on a label clash the action wins;
        // two links with the same text keep only the first.
        for (e in out) if (seen.add(e.label)) filtered.add(e)
        for (e in links) if (seen.add(e.label)) filtered.add(e)
        return filtered
    }

    // Step through the actions of the accessibility-focused node, rebuilding
    // the list when focus moved to another node. `step` > 0 forward, < 0 back;
    // first open selects the top (0) / bottom (last) entry.
    fun cycle(ctx: ReaderService, step: Int) {
        val f = focused(ctx)
        if (f == null) {
            ServiceUtils.speakResource(ctx, R.string.ia_none, "getString(...)", false, false)
            return
        }
        // Comparing against the held node rebuilds the list whenever focus lands on a different
        // node, and also after clear() emptied it, so a stale list is never run on another item.
        if (node != f || entries.isEmpty()) {
            entries = build(ctx, f)
            index = -1
        }
        val list = entries
        if (list.isEmpty()) {
            // No actions to offer: an error sound plays and the selection state is left as it was.
            ctx.sounds.event(7)
            ServiceUtils.speakResource(ctx, R.string.ia_none, "getString(...)", false, false)
            return
        }
        // The first step after a (re)build picks an end: forward starts at 0, backward at the last
        // entry. Later steps wrap both ways; the extra "+ size" keeps a negative remainder in
        // range, e.g. index 0, step -1, size 5 gives ((-1 % 5) + 5) % 5 = 4.
        index = if (index < 0) {
            if (step > 0) 0 else list.size - 1
        } else {
            ((index + step) % list.size + list.size) % list.size
        }
        node = f
        ctx.sounds.event(52)
        Core.speak(list[index].label, false, false)
        handleDoubleTap(ctx, true)
    }

    // Move the focused range control one step (a twentieth of its range) up
    // (`dir` > 0) or down, falling back to scroll forward / backward, then
    // speak the new state or percentage.
    fun adjust(ctx: ReaderService, dir: Int) {
        val f = focused(ctx) ?: return
        val range = f.rangeInfo
        var done = false
        if (range != null) {
            val setProgress = AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS
            if (f.actionList.any { it.id == setProgress.id }) {
                // The step is a twentieth of the range, e.g. min 0, max 100 gives 5. For integer
                // ranges it is rounded and kept at least 1, so a range of 0..10 (step 0.5) still
                // moves by 1.
                val step = (range.max - range.min) / 20.0f
                // The target is clamped to min..max, so pressing past an end asks for the end
                // value again instead of overshooting.
                val target = (dir * (if (range.type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT)
                    maxOf(1.0f, Math.round(step).toFloat()) else step) + range.current)
                    .coerceIn(range.min, range.max)
                done = try {
                    val args = Bundle()
                    args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, target)
                    f.performAction(setProgress.id, args)
                } catch (_: Throwable) {
                    false
                }
            }
        }
        if (!done) {
            val scroll = if (dir > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            done = try {
                f.performAction(scroll)
            } catch (_: Throwable) {
                false
            }
        }
        if (!done) {
            ctx.sounds.event(7)
            return
        }
        try {
            // The short pause gives the app time to apply the change before the node is refreshed
            // and its new value read.
            Thread.sleep(60L)
            f.refresh()
        } catch (_: Throwable) {
        }
        val after = f.rangeInfo
        // A state description is preferred; otherwise the position is spoken as a percentage, e.g.
        // current 30 in 0..200 gives 15%. A zero-width range speaks nothing but still plays the
        // sound.
        val spoken = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !f.stateDescription.isNullOrBlank()) {
            "${f.stateDescription}"
        } else if (after != null && after.max > after.min) {
            "${Math.round((after.current - after.min) * 100.0f / (after.max - after.min))}%"
        } else {
            null
        }
        ctx.sounds.event(if (dir > 0) 72 else 73)
        if (spoken != null) Core.speak(spoken, false, false)
    }

    // Speak the content of the focused item and its subtree, or “empty”.
    fun content(ctx: ReaderService) {
        val f = focused(ctx) ?: return
        val out = StringBuilder()
        val visited = Ref.IntRef()
        try {
            walkContent(visited, out, f, 0)
        } catch (_: Throwable) {
        }
        val text = out.toString().ifEmpty { ctx.getString(R.string.ia_empty) }
        Core.speak(text, false, false)
    }

    // Run the currently selected action and close the menu. Returns true when
    // there was a selection to run.
    fun performSelected(ctx: ReaderService): Boolean {
        if (node == null) return false
        val i = index
        val selected = entries.getOrNull(i)
        // The entry is taken before clear() empties the list, then run; true is returned whenever
        // a list was open, even if the action itself failed, so the caller treats the Double Tap
        // as consumed.
        clear(ctx)
        val ok = try {
            selected?.run?.invoke() ?: false
        } catch (_: Throwable) { false }
        ctx.sounds.event(if (ok) 2 else 7)
        return true
    }

    // Activate an OPEN LINK span (a ClickableSpan extracted from the item
    // text) by firing its onClick; a failure is swallowed rather than crashing.
    fun clickSpan(span: ClickableSpan, ctx: ReaderService) {
        try {
            span.onClick(View(ctx))
        } catch (_: Throwable) {
        }
    }
}
