/*
 * Forwards the text unchanged to the controller's handle and suspends until it finishes.
 */
package com.privarix.app.lightning

internal suspend fun LightningController.sendTask(t: String) {
        handle(t)
    }
