package com.privarix.app.lightning.chat

/** Returns its argument unchanged. */
class HearOrEventIdentity : suspend (Any?) -> Any? { override suspend fun invoke(text: Any?): Any? = text }
