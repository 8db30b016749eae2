package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders.Provider

/** Id dostawcy jako tekst. */
internal val FastProviderOrder = { p: Provider -> p.id }
