package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

/** AddOrEditActionDialog: the draft with the remaining fields. */
internal fun addOrEditActionDialogLambda63(draftDelegate: MutableState<ActionDraft>): ActionDraft = draftDelegate.value
internal fun addOrEditActionDialogLambda64(draftDelegate: MutableState<ActionDraft>, draft: ActionDraft) {
    draftDelegate.value = draft
}
internal fun draftValue(draftDelegate: MutableState<ActionDraft>): ActionDraft = draftDelegate.value
