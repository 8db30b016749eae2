package com.privarix.app.ui.rule

/** The app field is read-only, so edits are ignored. */
internal object AppFieldChange : (String) -> Unit {
    /**
     * Must stay empty, because the field is read-only.
     */
    override fun invoke(value: String) {
        // no-op
    }
}
