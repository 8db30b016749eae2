/*
 * Drives the app's activities under Robolectric and reads their UI through the accessibility nodes
 * that views and Compose node providers expose. start resolves a class name, clears Compose's
 * frame marks with unstick, builds the activity and settles the main looper. text, click, type,
 * tap and await then walk the window roots recursively, descending into virtual nodes by the high
 * 32 bits of each packed child id. Each action ends with settle so that the next read sees the
 * recomposed UI. unstick changes process-wide state: the window recomposer factory and the flags
 * of the shared AndroidUiDispatcher.
 */
package com.privarix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.CancellationException
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts an activity of the app on Robolectric and reads its screen as the accessibility tree holds it. */
class Screen(val activity: Activity) {

    /**
     * Every Screen clears the marks before its first read, including one wrapped around an
     * activity a test built itself.
     */
    init { unstick() }

    /** Lets the main looper run, so that posted work and Compose frames are done. */
    fun settle(): Screen {
        // Five steps of 100 ms advance the paused looper's clock by 500 ms in total and run
        // whatever falls due in that time. Work scheduled later than that stays queued.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        return this
    }

    /** The text of every node, in tree order, indented by depth. */
    fun text(): String {
        val out = StringBuilder()
        walk(activity.window.decorView, 0, out)
        return out.toString()
    }

    private fun walk(view: View, depth: Int, out: StringBuilder) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val provider = view.accessibilityNodeProvider
        if (provider != null) {
            // A view with a node provider, such as a Compose host, is read as a virtual tree
            // starting at the host id. Each host gets a fresh set of seen ids.
            virtual(provider, AccessibilityNodeProvider.HOST_VIEW_ID, depth, out, HashSet())
        } else {
            line(view.createAccessibilityNodeInfo(), depth, out)
        }
        // Children are one level deeper than their parent even when the parent printed no line, so
        // indentation follows the view tree rather than the printed text.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1, out)
    }

    private fun virtual(provider: AccessibilityNodeProvider, id: Int, depth: Int, out: StringBuilder, seen: MutableSet<Int>) {
        // The seen set stops repeated ids and cycles, so each virtual node prints at most once.
        if (!seen.add(id)) return
        val node = provider.createAccessibilityNodeInfo(id) ?: return
        line(node, depth, out)
        for (i in 0 until node.childCount) {
            // The child's virtual id is the high half of its node id (a hidden accessor).
            val childId = CHILD_ID.invoke(node, i) as Long
            // For example, a packed id of 7 × 2^32 + 5 shifts to virtual id 7, and the low half is
            // dropped.
            virtual(provider, (childId shr 32).toInt(), depth + 1, out, seen)
        }
    }

    private fun line(node: AccessibilityNodeInfo, depth: Int, out: StringBuilder) {
        // Only text, content description and state description count. Blank values are dropped,
        // and a value repeated across them, such as text "On" with state "On", prints once.
        val words = listOfNotNull(node.text, node.contentDescription, node.stateDescription)
            .map { it.toString() }.filter { it.isNotBlank() }.distinct()
        // A node with nothing readable adds no line, but its children keep their deeper indent.
        if (words.isNotEmpty()) out.append("  ".repeat(depth)).append(words.joinToString(" | ")).append('\n')
    }

    /**
     * Performs [action] (a click by default) on the first Compose node whose text, description or
     * state holds [label], in the activity's window or, when one is open, the latest dialog's.
     */
    fun click(label: String, action: Int = AccessibilityNodeInfo.ACTION_CLICK): Screen {
        // A showing dialog is searched first and the activity window second. isShowing leaves out
        // a dialog that has already been dismissed.
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        // The first root where the action is performed wins, and settle lets the click's effects
        // run before the Screen is returned.
        for (root in roots) if (act(root, label, action)) return settle()
        // When nothing matches, error throws IllegalStateException carrying the activity window's
        // tree.
        error("No node shows \"$label\" on the screen:\n" + text())
    }

    private fun act(view: View, label: String, action: Int): Boolean {
        val provider = view.accessibilityNodeProvider
        // Only DONE ends the search here. A label that was seen but could not be acted on lets the
        // walk go on into child views.
        if (provider != null && act(provider, AccessibilityNodeProvider.HOST_VIEW_ID, label, action, HashSet()) == DONE) return true
        if (view is ViewGroup) for (i in 0 until view.childCount) if (act(view.getChildAt(i), label, action)) return true
        return false
    }

    /** The nearest node that holds the label itself or in a child and takes the action performs it. */
    private fun act(provider: AccessibilityNodeProvider, id: Int, label: String, action: Int, seen: MutableSet<Int>): Int {
        if (!seen.add(id)) return NONE
        val node = provider.createAccessibilityNodeInfo(id) ?: return NONE
        // The match is a case-sensitive substring test, so a label "AI" also matches "AI
        // generate". The first match in tree order takes the action.
        var found = listOfNotNull(node.text, node.contentDescription, node.stateDescription).any { it.contains(label) }
        for (i in 0 until node.childCount) {
            val childId = CHILD_ID.invoke(node, i) as Long
            // Children are tried first, so the deepest node that holds the label and takes the
            // action performs it. For example, a text node "Save" with no click action returns
            // FOUND, and its clickable parent row then clicks and returns DONE.
            when (act(provider, (childId shr 32).toInt(), label, action, seen)) {
                DONE -> return DONE
                FOUND -> found = true
            }
        }
        // If performAction returns false, the result is FOUND so that an ancestor may still try.
        if (found && node.actionList.any { it.id == action }) return if (provider.performAction(id, action, null)) DONE else FOUND
        return if (found) FOUND else NONE
    }

    /** The text of the latest dialog still showing, or "" when none is. */
    fun dialogText(): String {
        // This looks at the same dialog that click searches first.
        val decor = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return ""
        val out = StringBuilder()
        walk(decor, 0, out)
        return out.toString()
    }

    /** Draws the window into a PNG file. */
    fun png(file: File) {
        val decor = activity.window.decorView
        // createBitmap rejects a width or height of zero, so a window that has not been laid out
        // yet is drawn as a 1×1 image.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // absoluteFile gives a bare file name a parent directory to create.
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * These are the three outcomes of the recursive act: NONE means the label is not in the
         * subtree, FOUND means it was seen but no action was performed, and DONE means the action
         * was performed.
         */
        private const val NONE = 0
        private const val FOUND = 1
        private const val DONE = 2
        /**
         * This is looked up once, when the companion loads. If the platform class lacks the
         * method, getDeclaredMethod throws NoSuchMethodException and no Screen can be used.
         */
        private val CHILD_ID = AccessibilityNodeInfo::class.java.getDeclaredMethod("getChildId", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }

        /**
         * A test that ends while Compose waits for a frame leaves the shared main dispatcher (and its
         * Choreographer) marked as waiting for a frame that Robolectric dropped at its reset; later
         * screens of the same sandbox then never recompose. Clears those marks.
         */
        @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
        fun unstick() {
            // While a pop-up is open Compose asks for a frame on every frame, and Robolectric delivers
            // frames at once, so idling would never end: windows' recomposers cancel never-ending
            // animations, as Compose's own test rule has them do.
            WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
            // The ContinuationInterceptor element of the Main context is the dispatcher whose
            // private flags are reset below.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // Both flags are set to false so that the next dispatch schedules a frame again,
            // instead of assuming one is already pending.
            for (f in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch"))
                AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(main, false)
            // The Choreographer that this dispatcher uses keeps its own frame mark, and that mark
            // is cleared for the same reason.
            Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(main.choreographer, false)
            // Work queued while the marks stood waits for a frame: ask for one.
            main.dispatch(EmptyCoroutineContext, Runnable {})
        }

        private object NoInfiniteAnimations : InfiniteAnimationPolicy {
            /**
             * Throwing CancellationException ends an endless animation block at once, and the
             * coroutine treats this as cancellation rather than failure.
             */
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
        }

        /** Starts [name] (a class name; a leading dot means the app's package), or the launcher activity. */
        fun start(name: String?): Screen {
            val ctx = RuntimeEnvironment.getApplication()
            // For example, with package name P, ".shortcuts.SoundCreditsActivity" becomes
            // P.shortcuts.SoundCreditsActivity. Any other non-blank name is used as it is.
            val className = when {
                name.isNullOrBlank() -> launcher(ctx)
                name.startsWith(".") -> ctx.packageName + name
                else -> name
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(className) as Class<out Activity>
            val intent = Intent(ctx, cls)
            // Only the launcher path gets the MAIN action and LAUNCHER category that a launcher
            // would send.
            if (name.isNullOrBlank()) intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            unstick()
            // setup drives the activity through create, start, resume and visible before settle
            // runs its posted work.
            return Screen(Robolectric.buildActivity(cls, intent).setup().get()).settle()
        }

        private fun launcher(ctx: android.content.Context): String {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
            // The APK's own package's launcher comes first: the reader's settings are its second one.
            return ctx.packageManager.queryIntentActivities(main, 0)
                .sortedByDescending { it.activityInfo.name.startsWith(ctx.packageName + ".") }
                .firstOrNull()?.activityInfo?.name
                ?: error("The manifest names no launcher activity: name one")
        }
    }

    /** Types [value] into the first text field whose label or text holds [label] (ACTION_SET_TEXT). */
    fun type(label: String, value: String): Screen {
        // ACTION_SET_TEXT reads the new text from this argument key.
        val args = android.os.Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value) }
        for (root in windows()) if (setText(root, label, args)) return settle()
        error("No field shows \"$label\" on the screen:\n" + text())
    }

    private fun setText(view: View, label: String, args: android.os.Bundle): Boolean {
        val p = view.accessibilityNodeProvider
        // The action is performed only when field finds an id, and only a true result counts as
        // typed.
        if (p != null && field(p, AccessibilityNodeProvider.HOST_VIEW_ID, label, HashSet())?.let { p.performAction(it, AccessibilityNodeInfo.ACTION_SET_TEXT, args) } == true) return true
        return view is ViewGroup && (0 until view.childCount).any { setText(view.getChildAt(it), label, args) }
    }

    /** The id of the first editable node that holds [label] itself or in a child. */
    private fun field(p: AccessibilityNodeProvider, id: Int, label: String, seen: MutableSet<Int>): Int? {
        if (!seen.add(id)) return null
        val node = p.createAccessibilityNodeInfo(id) ?: return null
        // Each child's virtual id is computed once from the high half of its packed id, and then
        // reused for the label check and the descent.
        val kids = (0 until node.childCount).map { ((CHILD_ID.invoke(node, it) as Long) shr 32).toInt() }
        // A node qualifies only if it is editable and either its own text, hint or description
        // holds the label, or a direct child's text does.
        if (node.isEditable && (listOfNotNull(node.text, node.hintText, node.contentDescription).any { it.contains(label) } ||
                kids.any { k -> p.createAccessibilityNodeInfo(k)?.text?.contains(label) == true })) return id
        // The search is depth-first in child order, and the first editable match wins.
        return kids.firstNotNullOfOrNull { field(p, it, label, seen) }
    }

    /** Settles until the screen or the latest dialog shows [label] (work off the main thread included), for up to 10 s. */
    fun await(label: String): Screen {
        // Each round checks first, so a label that is already shown returns at once. Otherwise the
        // thread sleeps 100 ms so background work can progress, then the looper settles.
        repeat(100) { if (label in text() || label in dialogText()) return this; Thread.sleep(100); settle() }
        error("\"$label\" never showed:\n" + text() + dialogText())
    }

    /** Like [click], over every window shown, the latest first: menus and bottom sheets are windows of their own. */
    fun tap(label: String): Screen {
        // windows() lists menus and sheets that the dialog-and-activity pair used by click would
        // miss.
        for (root in windows()) if (act(root, label, AccessibilityNodeInfo.ACTION_CLICK)) return settle()
        // The failure lists each window's tree, with the trees separated by "--".
        error("No node shows \"$label\" in any window:\n" + windows().joinToString("--\n") { StringBuilder().also { b -> walk(it, 0, b) }.toString() })
    }

    /** The root views of the windows shown, the latest first. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        // mViews is a private field of the WindowManagerGlobal singleton. It holds the root view
        // of every window added through the window manager.
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).filter { it.isShown }.reversed()
    }
}

/** Waits up to 5 s for [text] to be toasted, the main looper running: rules and installs run off the main thread. */
fun awaitToast(text: String): Boolean {
    // A round only sleeps 10 ms and idles the looper for 10 ms while the toast is missing, so 250
    // rounds give about 5 s. Rounds after the toast appears do nothing.
    repeat(250) { if (!ShadowToast.showedToast(text)) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) } }
    return ShadowToast.showedToast(text)
}
