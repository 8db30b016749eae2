package com.bralavan.screenreader.ui

/** Pack naming step: trim the answer and fall back to the default name if empty. */
internal class AskPackNameCallback(
    private val ok: Function1<String, Unit>,
    private val def: String,
) : Function1<String, Unit> {

    override fun invoke(name: String) {
        // A whitespace-only name trims to empty and therefore gets the default too.
        val n = name.trim()
        ok(if (n.isEmpty()) def else n)
    }
}
