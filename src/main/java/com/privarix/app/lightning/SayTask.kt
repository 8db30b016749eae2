/*
 * Speaks text under the SPEAKING state, then sets READY; text the voice did not speak is kept as
 * an announcement instead.
 */
package com.privarix.app.lightning

internal class SayTask(private val controller: LightningController, private val text: String) {
    suspend operator fun invoke() {
        controller.state = LightningController.State.SPEAKING
        controller.voice.speak(text)
        if (!controller.voice.spoke) controller.announce = text
        controller.state = LightningController.State.READY
    }
}
