/*
 * Maps the chosen index to a rule and copies its name, id and pkg into "param", "value" and
 * "mode", then calls done. The index must be within rules.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.interop.Interop
import org.json.JSONObject

internal class AskRuleSetter(
    private val json: JSONObject, private val rules: List<Interop.Rule>, private val done: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        json.put("param", rules[i].name)
            .put("value", rules[i].id)
            .put("mode", rules[i].pkg)
        done.invoke()
    }
}
