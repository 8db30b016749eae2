/*
 * Wraps one caller-owned MutableState holding an ActionDraft: currentDraft and draftValue both
 * return its value, and setDraft replaces it whole.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

/** AddOrEditActionDialog: the draft with the remaining fields. */
internal fun currentDraft(draftDelegate: MutableState<ActionDraft>): ActionDraft = draftDelegate.value
internal fun setDraft(draftDelegate: MutableState<ActionDraft>, draft: ActionDraft) {
    draftDelegate.value = draft
}
internal fun draftValue(draftDelegate: MutableState<ActionDraft>): ActionDraft = draftDelegate.value
