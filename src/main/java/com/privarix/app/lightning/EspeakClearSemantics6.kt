package com.privarix.app.lightning

import z0.SemanticsPropertyReceiver

/**
 * Empty semantics block: the node keeps default semantics and adds no properties.
 */
class EspeakClearSemantics6 : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {}
}
