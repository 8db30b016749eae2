/*
 * Supplies a callback that overwrites the controller's partial with each string it receives.
 */
package com.privarix.app.lightning

internal fun LightningController.partialHandler(): (String) -> Unit =
        { s -> partial = s }
