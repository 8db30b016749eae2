package com.privarix.app.util

// One installed app: its label and package name.
data class InstalledApp(val label: String, val packageName: String)
