/*
 * Sets ambience to "off"; any Exception thrown is swallowed, and a null ambience is skipped.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

internal fun LiveService.execAmbienceOff() = try { LtSfx.ambience?.set("off") } catch (e: Exception) {}
