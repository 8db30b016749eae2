package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtRealSounds

// Item source that yields nothing for any request.
internal object NoDirectSounds : (String, Int) -> List<LtRealSounds.Item> {
    /**
     * Returns an empty list whatever url and token are given.
     */
    override fun invoke(url: String, token: Int): List<LtRealSounds.Item> = emptyList()
}
