package com.privarix.app.ui.settings

import K.TextKt
import K.Typography
import K.d4

import N.Applier
import N.Composer
import N.ComposerImpl
import N.MutableState
import N.SkippableUpdater

import Z.l

import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.c_2

import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.R

import kotlin.jvm.functions.Function3

import m0.g_2

import r0.U_2

import y.ColumnScope
import y.i_2

/**
 * Card body listing the volume help text, the current volume status and the latest dispatch log
 * line.
 */
class SettingsCardContent(
    private val volumeStatus: MutableState<String>,
    private val dispatchLog: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(GridLayout: ColumnScope, Framework: Composer, Numbers: Int) {
        val impl = Framework as ComposerImpl
        // Skip recomposition when the inputs are unchanged
        if ((Numbers and 0x51) == 0x10 && impl.B()) {
            impl.P()
        } else {
            val modifier = l.h
            val padded = b_2.h(modifier, 16f)

            // Padded column node, emitted by hand
            impl.U(-483455358)
            val measurePolicy = y.q_2.a(i_2.c, Z.b_2.s, impl)
            impl.U(-1323940314)
            val keyHash = impl.P
            val localMap = impl.p()
            val factory = t0.i_2.b
            val materializer = U_2.i(padded)
            // Column nodes need a real applier; anything else is reported as an error.
            if (impl.a !is Applier<*>) {
                N.r_2.G()
            }
            impl.X()
            // When inserting for the first time the node is created from the factory; otherwise
            // the existing node is reused.
            if (impl.O_3) {
                impl.o(factory)
            } else {
                impl.j0()
            }
            N.r_2.S(impl, measurePolicy, t0.i_2.e)
            N.r_2.S(impl, localMap, t0.i_2.d)
            val setKeyHash = t0.i_2.f
            // The key hash is written on first insert or whenever it differs from the stored one.
            if (impl.O_3 || impl.K() != keyHash) {
                ServiceUtils.updateCompositeKeyHash(keyHash, impl, keyHash, setKeyHash)
            }
            ServiceUtils.materializeAndStart(0, materializer, SkippableUpdater(impl), impl, 2058660585)

            val typographyLocal = d4.a
            val textUtils: String = m2.m_2.v(impl, R.string.volume_body)
            TextKt.b(textUtils, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (impl.m(typographyLocal) as Typography).k, impl, 0, 0, 0xFFFE)

            g_2.e(impl, c_2.c(modifier, 8f))
            TextKt.b(m2.m_2.v(impl, R.string.volume_status_label), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (impl.m(typographyLocal) as Typography).i, impl, 0, 0, 0xFFFE)

            TextKt.b(volumeStatus.value, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (impl.m(typographyLocal) as Typography).l, impl, 0, 0, 0xFFFE)

            g_2.e(impl, c_2.c(modifier, 4f))
            TextKt.b(m2.m_2.v(impl, R.string.dispatch_log_title), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (impl.m(typographyLocal) as Typography).i, impl, 0, 0, 0xFFFE)

            // Only the last line of the dispatch log is shown
            val Properties = (w2.j_2.o(x2.l.L(dispatchLog.value)) as String?) ?: ""
            TextKt.b(Properties, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (impl.m(typographyLocal) as Typography).l, impl, 0, 0, 0xFFFE)

            // Closes the groups opened for the column; it must match the earlier starts or
            // composition breaks.
            ServiceUtils.endLayoutGroups(impl, false, true, false, false)
        }
    }
}
