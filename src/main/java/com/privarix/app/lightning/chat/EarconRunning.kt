/*
 * Function object exposing the service's static running flag.
 */
package com.privarix.app.lightning.chat

object EarconRunning : () -> Boolean {
    override operator fun invoke(): Boolean = VoiceChatService.running
}
