/*
 * A semantics block that adds no properties, for use with the permission rows.
 */
package com.privarix.app.ui.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

object PermissionRowSemanticsLambda : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // no-op
    }
}
