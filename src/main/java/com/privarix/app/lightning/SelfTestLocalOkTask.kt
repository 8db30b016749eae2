package com.privarix.app.lightning

/**
 * Holds no state, so each run checks only the local parser.
 */
internal class SelfTestLocalOkTask {
    // The local parser passes when a sample phrase maps to the wifi intent.
    suspend operator fun invoke(): Boolean = LtLocal.parse("turn on wifi")?.intents?.firstOrNull()?.act == "set_wifi"
}
