package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.service.RestoreGuard

// Formats one protect step as "<ok/fail> <name>: <detail>"; the detail is cut
// to 80 characters and left out when blank.
internal class ProtectStepFormatter(
    private val more: More,
) : (RestoreGuard.ProtectStep) -> CharSequence {
    override operator fun invoke(s: RestoreGuard.ProtectStep): CharSequence {
        val okTxt = if (s.ok) more.s(R.string.c23_step_ok) else more.s(R.string.c23_step_fail)
        // For example, a 100-character detail shows only its first 80 characters.
        val detailPart = if (s.detail.isNotBlank()) ": ${s.detail.take(80)}" else ""

        return okTxt + " " + s.name + detailPart
    }
}
