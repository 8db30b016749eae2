package com.privarix.app.ui.rule

import K.a4
import K.c4
import K.d4
import K.l0_2
import K.n0_2
import K.v0

import N.b0_2
import N.m_2
import N.q_2

import V.f_2

import Z.l

import android.content.Context

import androidx.compose.foundation.layout.b_2

import com.privarix.app.R
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerGroup
import com.privarix.app.data.model.VolumeSequence

import y.r_2

internal class EditRuleScreenKt_GestureDropdown_2_4(
    private val onCustomSequence: () -> Unit,
    private val context: Context,
    private val onSequence: (List<Int>) -> Unit,
    private val expandedDelegate: b0_2<Boolean>,
    private val onSelect: (GestureType) -> Unit,
) : (r_2, m_2, Int) -> Unit {
    /**
     * Builds the trigger menu one group at a time in TriggerGroup.entries order. A group with no
     * picker entries still gets its title, and SEQUENCES still gets its presets and custom item.
     */
    override fun invoke(scope: r_2, composer: m_2, changed: Int) {
        // Grouped once per call, so each group's gestures keep their order in pickerEntries.
        val grouped = GestureType.pickerEntries.groupBy { it.group }
        TriggerGroup.entries.forEach { group ->
            // Power triggers are not offered in this picker
            if (group != TriggerGroup.POWER) {
                val title = m2.m_2.v(composer, group.titleRes)
                // The cast is needed because the theme values are read through the concrete
                // composer's lookup.
                val composerImpl = composer as q_2
                val titleStyle = (composerImpl.m(d4.a) as c4).i
                val titleColor = (composerImpl.m(n0_2.a) as l0_2).a
                a4.b(
                    title,
                    z0.m_2.b(b_2.i(l.h, 16f, 8f), false, EditRuleScreenKt_GestureDropdown_2_4_1_1),
                    titleColor,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    titleStyle,
                    composer,
                    0,
                    0,
                    65528
                )
                // A hintRes of 0 means the group has no hint, so no hint line is drawn.
                if (group.hintRes != 0) {
                    val hint = m2.m_2.v(composerImpl, group.hintRes)
                    val hintStyle = (composerImpl.m(d4.a) as c4).l
                    val hintColor = (composerImpl.m(n0_2.a) as l0_2).s
                    a4.b(
                        hint,
                        b_2.k(l.h, 16f, 0f, 16f, 4f, 2),
                        hintColor,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        hintStyle,
                        composerImpl,
                        48,
                        0,
                        65528
                    )
                }
                // Sequence presets and the custom-sequence item come after the group header and
                // before any ordinary gestures in that group.
                if (group == TriggerGroup.SEQUENCES) {
                    VolumeSequence.PRESETS.forEach { preset ->
                        val label = m2.m_2.u(
                            R.string.g_vol_seq_named,
                            arrayOf<Any>(
                                VolumeSequence.spoken(
                                    context,
                                    preset
                                )
                            ),
                            composerImpl
                        )
                        // The preset's formatted label is attached to the item's modifier as well
                        // as shown as text.
                        val presetModifier = z0.m_2.b(
                            l.h,
                            false,
                            EditRuleScreenKt_GestureDropdown_2_4_1_2_1_1(label)
                        )
                        v0.c(
                            f_2.b(
                                composerImpl,
                                -1585302783,
                                EditRuleScreenKt_GestureDropdown_2_4_1_2_2(preset, label)
                            ),
                            EditRuleScreenKt_GestureDropdown_2_4_1_2_3(onSequence, preset, expandedDelegate),
                            presetModifier,
                            null,
                            null,
                            false,
                            null,
                            null,
                            null,
                            composerImpl,
                            6,
                            504
                        )
                    }
                    // The custom-sequence item always follows the presets, even when PRESETS is
                    // empty.
                    v0.c(
                        ComposableSingletons_EditRuleScreenKt.lambda16,
                        EditRuleScreenKt_GestureDropdown_2_4_1_3_1(onCustomSequence, expandedDelegate),
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        composerImpl,
                        6,
                        508
                    )
                }
                // A group with no picker gestures maps to null, and orEmpty turns that into no
                // items.
                grouped[group].orEmpty().forEach { gesture ->
                    v0.c(
                        f_2.b(
                            composerImpl,
                            -805895299,
                            EditRuleScreenKt_GestureDropdown_2_4_1_4_1(gesture)
                        ),
                        EditRuleScreenKt_GestureDropdown_2_4_1_4_2_1(onSelect, gesture, expandedDelegate),
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        composerImpl,
                        6,
                        508
                    )
                }
            }
        }
    }
}
