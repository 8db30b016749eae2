/*
 * Callback that takes a Boolean grant result; its body performs no work.
 */
package com.privarix.app.ui.rule

object CallPhonePermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
    }
}
