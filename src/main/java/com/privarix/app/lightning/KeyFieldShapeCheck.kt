/*
 * Predicate that delegates to LightningSettings.keyShapeOk so it can be passed as a (String) ->
 * Boolean.
 */
package com.privarix.app.lightning

class KeyFieldShapeCheck : (String) -> Boolean {
    override fun invoke(s: String): Boolean {
        return LightningSettings.keyShapeOk(s)
    }
}
