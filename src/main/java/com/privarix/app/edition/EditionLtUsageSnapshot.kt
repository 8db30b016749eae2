package com.privarix.app.edition

import com.privarix.app.lightning.LtUsage

/** Snapshot of the lightning usage log. */
internal fun EditionLtUsageSnapshot(): List<String> = LtUsage.snapshot()
