/*
 * Packs many small callbacks into one function class: the integer kind chooses which branch of
 * invoke runs, and target, owner and extra hold the values captured for that branch. The secondary
 * constructors fix or pass through the kind and decide which argument lands in which field, and
 * invoke casts each field to the type its branch expects. A kind paired with fields of other types
 * fails at the first cast. Kinds 0 to 23 each have their own branch, and every other value,
 * including 24, runs the last one. Branches share state only through the Ref holders and state
 * objects handed to them.
 */
package app.callbacks

import E.F0_2
import E.G0_2
import K.L2
import K.Q1_2
import K.R1_2
import K.x1_2
import N.Y0_2
import N.b0_2
import android.view.DragEvent
import android.view.WindowManager
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import t0.k0_2
import t0.l0_2
import u.c0_2
import u0.i0
import z2.f0_2
import java.util.concurrent.CancellationException

/**
 * Single function object shared by many call sites; [kind] selects the behaviour
 * and [target], [owner] and [extra] hold the captured values of that call site.
 */
class DispatchLambda(
    val kind: Int,
    val target: Any?,
    val owner: Any?,
    val extra: Any?
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Fixes kind 14: handler becomes the Function1 called first with the cause, producer is the
     * queue owner, and m1.M_2.h is the per-element handler used while draining.
     */
    constructor(
        handler: o_2,
        producer: H2.a_2
    ) : this(14, handler, producer, m1.M_2.h)

    /**
     * Fixes kind 9 and reorders the arguments: content goes to target, popup to owner and the
     * layout direction to extra, which is how branch 9 reads them.
     */
    constructor(
        popup: L.i_2,
        content: o2.a_2,
        layoutDirection: N0.l
    ) : this(9, content, popup, layoutDirection)

    /**
     * Keeps the caller's kind and stores action as target, first as owner and second as extra.
     */
    constructor(
        first: Any?,
        second: Any?,
        action: o2.a_2,
        kind: Int
    ) : this(kind, action, first, second)

    /**
     * Fixes kind 24, which has no branch of its own and so runs the final branch that places the
     * nodes.
     */
    constructor(
        nodes: ArrayList<*>,
        current: z.r_2,
        flag: Boolean,
        state: b0_2
    ) : this(24, nodes, current, state)

    override fun invoke(arg0: Any?): Any? = when (kind) {
        0 -> {
            // Valid indices run from 0 up to but excluding c(): with c() = 5, index 5 or -1 throws
            // before any scroll block is built.
            val index = (arg0 as Number).toInt()
            val itemProvider = (target as o2.a_2).invoke() as z.k_2
            if (index < 0 || index >= itemProvider.c()) {
                val message = N_2.n(index, "Can't scroll to index ", ", it is out of bounds [0, ")
                    .append(itemProvider.c()).append(')').toString()
                throw IllegalArgumentException(message)
            }
            val scrollState = extra as z.d_2
            val scrollBlock = O_2(scrollState, index, null)
            // Returns true once the block is handed to z2.B_2.u with owner, so a bad index never
            // reaches that call.
            z2.B_2.u(owner as z2.z_2, null, null, scrollBlock, 3)
            true
        }
        1 -> {
            val list = target as X.r_2
            val item = owner as B1.n_2
            // The item is appended before C1.j_2 runs, and branch 1 returns whatever that call
            // returns.
            list.add(item)
            C1.j_2(0, extra as C1.p_2, item, list)
        }
        2 -> {
            val value = arg0 as H0.v_2
            (owner as b0_2).setValue(value)
            val state = extra as b0_2
            // Compares before extra is overwritten; otherwise the check would always see equal
            // strings. With "ab" stored and "abc" arriving, target is called with "abc"; a repeat
            // "ab" stores it but calls nothing.
            val changed = (state.getValue() as String?) != value.a.h
            val text = value.a
            state.setValue(text.h)
            if (changed) {
                (target as Function1<Any?, Any?>).invoke(text.h)
            }
            Unit
        }
        3 -> {
            val drawScope = arg0 as h0.d_2
            val state = target as F0_2
            val layoutResult: G0_2? = state.d()
            // With no layout result yet, nothing is drawn and Unit is returned.
            if (layoutResult != null) {
                val canvas = drawScope.a0().v()
                val value = owner as H0.v_2
                val collapsed = B0.y_2.b(value.b)
                val textLayout = layoutResult.a
                if (!collapsed) {
                    val selection = value.b
                    val offsetMapping = extra as H0.p_2
                    // Both selection ends are run through extra's offset mapping, so the highlight
                    // uses mapped offsets rather than raw ones.
                    val start = offsetMapping.d(B0.y_2.e(selection))
                    val end = offsetMapping.d(B0.y_2.d(selection))
                    if (start != end) {
                        val multiParagraph = textLayout.b
                        val layoutInput = multiParagraph.a
                        // Requires 0 ≤ start ≤ end ≤ text length: with length 10, start 3 and end
                        // 12 throw.
                        if (start < 0 || start > end || end > (layoutInput.c as B0.f_2).h.length) {
                            val message = N_2.p("Start(", start, ") or End(", end, ") is out of range [0..")
                                .append((layoutInput.c as B0.f_2).h.length).append("), or start > end!")
                                .toString()
                            throw IllegalArgumentException(message)
                        }
                        val path: f0.g_2
                        if (start == end) {
                            path = f0.A_2.f()
                        } else {
                            path = f0.A_2.f()
                            a.a_2.F(multiParagraph.h, c2.n_2.g(start, end), x1_2(path, start, end, 2))
                        }
                        // The highlight path is filled with state.v before the text, so the text
                        // is drawn on top of it.
                        canvas.i(path, state.v)
                    }
                }
                val layoutSize = textLayout.c
                val paragraphs = textLayout.b
                // The size Long keeps one dimension in the high 32 bits and the other in the low
                // 32. For (100L shl 32) or 40 that gives 100 and 40, and with paragraphs.e = 55
                // the second test marks an overflow.
                val overflows = (layoutSize shr 32).toInt() < paragraphs.d || paragraphs.c ||
                        (layoutSize and 0xFFFFFFFFL).toInt() < paragraphs.e
                val input = textLayout.a_3
                // Clips only when the text overflows and c2.n_2.u(input.f, 3) is false.
                val clip = overflows && !c2.n_2.u(input.f, 3)
                if (clip) {
                    val size = textLayout.c
                    val bounds = a.a_2.e(e0.c_2.b, c2.n_2.f((size shr 32).toInt(), (size and 0xFFFFFFFFL).toInt()))
                    // canvas.d() runs before the clip is applied and is paired with canvas.a() in
                    // the finally block, so the canvas is restored even if drawing throws.
                    canvas.d()
                    f0.o_2.n(canvas, bounds)
                }

                val style = input.b.a
                // Null style fields fall back to fixed defaults, so the draw calls below never
                // receive null.
                val textDecoration = style.m ?: M0.j_2.b
                val foreground = style.a
                val shadow = style.n ?: f0.D_2.d
                val drawStyle = style.p ?: h0.g_2.a

                try {
                    val brush = foreground.e()
                    if (brush != null) {
                        // When foreground is M0.m_2.a, alpha is 1.0 and the colour path uses
                        // f0.q_2.b instead of asking foreground.
                        val alpha = if (foreground !== M0.m_2.a) foreground.c() else 1.0f
                        B0.j_2.b(textLayout.b, canvas, brush, alpha, shadow, textDecoration, drawStyle)
                    } else {
                        val color = if (foreground !== M0.m_2.a) foreground.d() else f0.q_2.b
                        B0.j_2.a(textLayout.b, canvas, color, shadow, textDecoration, drawStyle)
                    }
                } finally {
                    if (clip) {
                        canvas.a()
                    }
                }
            }
            Unit
        }
        4 -> {
            val commands = arg0 as List<Any?>
            // The session is read from the Ref at call time, so it reflects the latest assignment
            // and may be null.
            val session = (extra as Ref.ObjectRef<*>).element as H0.B_2?
            val value = (target as u_2).p(commands)
            session?.a(null, value)
            (owner as Function1<Any?, Any?>).invoke(value)
            Unit
        }
        5 -> {
            val undelivered = E2.a_2.a(target as Function1<Any?, Any?>, owner, null)
            // Only a non-null result is passed on to z2.B_2.o with extra.
            if (undelivered != null) {
                z2.B_2.o(extra as f2.i_2, undelivered)
            }
            Unit
        }
        6 -> {
            val layer = arg0 as f0.C_2
            val scaleState = owner as c0_2
            // The same value from scaleState.q goes to both d and f.
            layer.d((scaleState.q.getValue() as Number).toFloat())
            layer.f((scaleState.q.getValue() as Number).toFloat())
            layer.a(((extra as Y0_2).getValue() as Number).toFloat())
            layer.n(((target as b0_2).getValue() as f0.H).a)
            Unit
        }
        7 -> {
            val delta = (arg0 as Number).toFloat()
            val scrollState = extra as L2
            val scrollBlock = R1_2(scrollState, delta, null)
            val scrollJob = z2.B_2.u(owner as z2.z_2, null, null, scrollBlock, 3)
            // Attaches Q1_2 with the scroll state and target to the job returned for the delta
            // scroll.
            scrollJob.B(Q1_2(scrollState, target as o2.a_2, 1))
            Unit
        }
        8 -> {
            val observer = B1.q_2(2, extra as Function1<Any?, Any?>)
            val lifecycle = owner as androidx.lifecycle.p_2
            // The observer wraps extra and is added before C1.j_2 receives the lifecycle and
            // observer together.
            lifecycle.a(observer)
            C1.j_2(1, target as o2.a_2, lifecycle, observer)
        }
        9 -> {
            val popup = owner as L.i_2
            val params: WindowManager.LayoutParams = popup.v
            // The popup is added to the window manager with its own params before h runs with the
            // content and layout direction.
            popup.u.addView(popup, params)
            popup.h(target as o2.a_2, extra as N0.l)
            n_2(5, popup)
        }
        10 -> {
            val holder = target as W.g_2
            val key = owner
            // Checks for a duplicate before changing anything, so a throw leaves both maps as they
            // were; a second call with the same key throws.
            if (holder.b.containsKey(key)) {
                val message = "Key $key was used multiple times "
                throw IllegalArgumentException(message)
            }
            holder.a.remove(key)
            val entry = extra as W.f_2
            // Moves the key from holder.a into holder.b with the entry.
            holder.b.put(key, entry)
            C1.j_2(2, entry, holder, key)
        }
        11 -> {
            val node = arg0 as b0.d_2
            val accepted = target as Ref.BooleanRef
            val previous = accepted.element
            val interested = node.D0(owner as E_2)
            // Only interested nodes are registered with the drag-and-drop manager found from
            // extra.
            if (interested) {
                ((t0.f_2.A(extra as b0.d_2) as u0.s_2).getDragAndDropManager() as i0).b.add(node)
            }
            // The OR makes acceptance sticky: once any node is interested, later uninterested
            // nodes cannot reset it. True is returned so the visit goes on.
            accepted.element = previous or interested
            true
        }
        12 -> {
            val node = arg0 as l0_2
            var action = k0_2.ContinueTraversal
            if (node is b0.d_2) {
                // Only nodes already registered by branch 11 are hit-tested against the event's x
                // and y.
                if (((t0.f_2.A(owner as b0.d_2) as u0.s_2).getDragAndDropManager() as i0).b.contains(node)) {
                    val event = (extra as E_2).k as DragEvent
                    if (c2.n_2.k(node, V0.c_2.j(event.x, event.y))) {
                        (target as Ref.ObjectRef<Any?>).element = node
                        // The first hit is stored in target and stops the traversal; every other
                        // node continues it.
                        action = k0_2.CancelTraversal
                    }
                }
            }
            action
        }
        13 -> {
            val dispatcher = target as d.A_2
            val lifecycleOwner = owner as androidx.lifecycle.w_2
            val callback = extra as e.c_2
            // Registers the callback for the lifecycle owner, then returns n_2(9, callback).
            dispatcher.a(lifecycleOwner, callback)
            n_2(9, callback)
        }
        14 -> {
            val cause = arg0 as Throwable
            (target as Function1<Any?, Any?>).invoke(cause)
            val producer = owner as H2.a_2
            (producer.l as B2.e_2).k(cause, false)
            // hand every element still queued to the undelivered-element handler
            while (true) {
                val element = (producer.l as B2.e_2).e()
                // Draining stops at an empty queue or at a B2.k_2 element; every other element
                // goes to extra with the same cause.
                if (element is B2.k_2 || element == null) {
                    break
                }
                (extra as o2.d_2).invoke(element, cause)
            }
            Unit
        }
        15 -> {
            C1.j_2(target as X.r_2, owner, extra as t.j_2)
        }
        16 -> {
            val layer = arg0 as f0.C_2
            val alphaState = target as Y0_2?
            layer.a(if (alphaState != null) (alphaState.getValue() as Number).toFloat() else 1.0f)
            val scaleState = owner as Y0_2?
            layer.d(if (scaleState != null) (scaleState.getValue() as Number).toFloat() else 1.0f)
            layer.f(if (scaleState != null) (scaleState.getValue() as Number).toFloat() else 1.0f)
            val originState = extra as Y0_2?
            layer.n(if (originState != null) (originState.getValue() as f0.H).a else f0.H.b)
            Unit
        }
        17 -> {
            // Ordinal 1 uses target, ordinals 0 and 2 fall back to f0.H.b, and any other ordinal
            // throws.
            val origin: f0.H? = when ((arg0 as t.t_2).ordinal) {
                0 -> null
                1 -> target as f0.H
                2 -> null
                else -> throw E2.A_2(0)
            }
            f0.H(origin?.a ?: f0.H.b)
        }
        18 -> {
            val delta = (arg0 as Number).toFloat()
            val sign = if ((target as w.p_2).y) 1.0f else -1.0f
            // The sign turns the delta around and turns the result back. With y false and delta
            // 10, -10 is passed; if -4 comes back, consumed is 4.
            val consumed = (owner as w.l0_2).a(sign * delta) * sign
            // Magnitudes are compared, so 4 against 10 raises the cancellation on extra, while
            // consuming all 10 does not.
            if (Math.abs(consumed) < Math.abs(delta)) {
                val message = "Scroll animation cancelled because scroll was not consumed ($consumed < $delta)"
                val cancellation = CancellationException(message)
                cancellation.initCause(null)
                (extra as f0_2).b(cancellation)
            }
            Unit
        }
        19 -> {
            val scope = arg0 as r0.M_2
            val node = target as y.I
            val placeable = owner as r0.N_2
            val density: N0.b_2 = extra as r0.H
            // node.y chooses between two placement calls; both use w and x converted through
            // density.l.
            if (node.y) {
                r0.M_2.g(scope, placeable, density.l(node.w), density.l(node.x))
            } else {
                r0.M_2.d(scope, placeable, density.l(node.w), density.l(node.x))
            }
            Unit
        }
        20 -> {
            val scope = arg0 as r0.M_2
            val node = target as y.J_2
            val offset = (node.w.invoke(owner as r0.H) as N0.i_2).a
            if (node.x) {
                // The offset unpacks like the size above: (3L shl 32) or 7 gives 3 and 7. The low
                // half keeps its sign, so 0xFFFFFFFF reads as -1.
                r0.M_2.h(scope, extra as r0.N_2, (offset shr 32).toInt(), (offset and 0xFFFFFFFFL).toInt())
            } else {
                r0.M_2.j(
                    scope, extra as r0.N_2, (offset shr 32).toInt(), (offset and 0xFFFFFFFFL).toInt(), null, 12
                )
            }
            Unit
        }
        21 -> {
            val scope = arg0 as r0.M_2
            val node = target as y.K_2
            val placeable = owner as r0.N_2
            val density: N0.b_2 = extra as r0.H
            // node.A chooses between two placement calls; both use w and x converted through
            // density.l.
            if (node.A) {
                r0.M_2.g(scope, placeable, density.l(node.w), density.l(node.x))
            } else {
                r0.M_2.d(scope, placeable, density.l(node.w), density.l(node.x))
            }
            Unit
        }
        22 -> {
            val scope = arg0 as r0.M_2
            val node = extra as y.N_2
            val padding = node.w
            val measureScope = owner as r0.H
            // Left comes from padding.c for the current layout direction; top from d() needs no
            // direction.
            val left = measureScope.l(padding.c(measureScope.getLayoutDirection()))
            val top = measureScope.l(node.w.d())
            r0.M_2.d(scope, target as r0.N_2, left, top)
            Unit
        }
        23 -> {
            val scope = arg0 as r0.M_2
            val layoutDirection = (extra as r0.H).getLayoutDirection()
            val measureHelper = target as y.P_2
            val measureResult = owner as androidx.recyclerview.widget.q_2
            // Places only the indices from b up to but excluding c. mainPositions is indexed from
            // b: with b = 2 and c = 5, indices 2 to 4 read positions 0 to 2.
            for (index in measureResult.b until measureResult.c) {
                val placeable = measureHelper.f[index]!!
                val parentData = (measureHelper.e[index] as r0.E_2).q() as? y.Q_2
                // A child's own alignment wins over the helper default d.
                val alignment: m2.b_2 = parentData?.c ?: measureHelper.d
                val orientation = measureHelper.a
                // The cross size is subtracted from measureResult.a, leaving the space the
                // alignment distributes. For orientation 1 the direction is forced to Ltr.
                val crossSize = if (orientation == 1) placeable.k else placeable.h
                val crossPosition = alignment.a(
                    measureResult.a - crossSize,
                    if (orientation == 1) N0.l.Ltr else layoutDirection
                )
                val mainPositions = measureResult.d
                // Orientation 1 passes the main position first and the cross position second; the
                // other orientation swaps them.
                if (orientation == 1) {
                    r0.M_2.d(scope, placeable, mainPositions[index - measureResult.b], crossPosition)
                } else {
                    r0.M_2.d(scope, placeable, crossPosition, mainPositions[index - measureResult.b])
                }
            }
            Unit
        }
        else -> {
            val scope = arg0 as r0.M_2
            val nodes = target as List<*>
            val current = owner as z.r_2?
            for (element in nodes) {
                val node = element as z.r_2
                // Every node except current is placed in list order, and current is placed last.
                if (node !== current) {
                    node.b(scope)
                }
            }
            if (current != null) {
                current.b(scope)
            }
            (extra as b0_2).getValue()
            Unit
        }
    }
}
