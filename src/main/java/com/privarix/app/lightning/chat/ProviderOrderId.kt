package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

// Maps a provider to its id. Pure getter, no capture.
internal object ProviderOrderId : (LtProviders.Provider) -> String {
    /**
     * Yields the provider's id for ordering or lookup.
     */
    override fun invoke(p: LtProviders.Provider): String = p.id
}
