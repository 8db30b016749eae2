package com.privarix.app.ui.rule

import K.v0

import N.b0_2
import N.m_2

import V.f_2

import com.privarix.app.util.InstalledApp

import y.r_2

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_4(
    private val apps: List<InstalledApp>,
    private val selectedAppDelegate: b0_2<InstalledApp?>,
    private val appExpandedDelegate: b0_2<Boolean>,
) : (r_2, m_2, Int) -> Unit {
    /**
     * Lists apps in the order given. take(120) caps the list, so an input of 300 apps shows the
     * first 120, and an empty list shows no rows.
     */
    override fun invoke(scope: r_2, composer: m_2, changed: Int) {
        // Only the first 120 apps are listed
        apps.take(120).forEach { app ->
            v0.c(
                f_2.b(
                    composer,
                    -979263580,
                    EditRuleScreenKt_PickConditionDialog_4_1_2_4_1_1(app)
                ),
                EditRuleScreenKt_PickConditionDialog_4_1_2_4_1_2_1(
                    app,
                    selectedAppDelegate,
                    appExpandedDelegate
                ),
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                6,
                508
            )
        }
    }
}
