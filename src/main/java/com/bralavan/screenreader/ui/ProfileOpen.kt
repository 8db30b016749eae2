package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class ProfileOpen(
    private val more: More,
) : (String) -> Unit {
    override fun invoke(pkg: String) {
        // Create an empty profile the first time an app's profile is opened
        if ((Core.call(5, data = pkg) ?: "").isEmpty())
            // The body after the newline is an empty JSON object.
            Core.call(6, data = pkg + "\n{}")
        more.activity.go("prof:$pkg")
    }
}
