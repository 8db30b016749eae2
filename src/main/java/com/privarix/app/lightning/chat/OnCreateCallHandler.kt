package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtSelf

// Class-scope call callback: runs each call through the given LtSelf.
internal class OnCreateCallHandler(private val self: LtSelf) : suspend (LtCall) -> Unit {
    /**
     * Each call goes through self.exec, which runs with the call as its receiver.
     */
    override suspend fun invoke(c: LtCall) { self.exec(c) }
}
