/*
 * Decides whether a system event's values fit a rule's trigger settings, with one case per event
 * type; types with no case, and a null config, always match. Each case compares a config field
 * with a named entry of the event map. A blank field accepts anything, and a missing event value
 * fails wherever a comparison is needed.
 */
package com.privarix.app.engine

import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig

/**
 * Matches a system event's values against a rule's trigger config. An empty (null) field in the
 * config matches any event.
 */
object TriggerMatcher {

    fun matches(type: GestureType, c: TriggerConfig?, v: Map<String, String>): Boolean {
        if (c == null) return true
        return when (type) {
            GestureType.SYS_BATTERY_LEVEL -> {
                // ABOVE fires on a rise to the target, and any other direction fires on a fall:
                // with target 20, prev 21 and level 20 match, but prev 20 and level 19 do not,
                // since the level was already at the target.
                val target = c.level ?: return true
                val level = v["level"]?.toIntOrNull() ?: return false
                val prev = v["prevLevel"]?.toIntOrNull() ?: return false
                // fires once, when the level crosses the target in the chosen direction
                if (c.direction == "ABOVE") prev < target && level >= target
                else prev > target && level <= target
            }
            GestureType.SYS_CHARGING_STARTED, GestureType.SYS_CHARGING_STOPPED ->
                c.source.isNullOrEmpty() || c.source == "ANY" || c.source == v["source"]
            GestureType.SYS_BT_CONNECTED, GestureType.SYS_BT_DISCONNECTED ->
                (c.btAddress.isNullOrBlank() || c.btAddress.equals(v["btAddress"], ignoreCase = true)) &&
                    (c.btName.isNullOrBlank() || c.btName.trim().equals(v["text"]?.trim(), ignoreCase = true))
            GestureType.SYS_WIFI_CONNECTED, GestureType.SYS_WIFI_DISCONNECTED ->
                c.ssid.isNullOrBlank() || cleanSsid(c.ssid) == cleanSsid(v["ssid"])
            GestureType.SYS_CALL_INCOMING, GestureType.SYS_CALL_ENDED, GestureType.SYS_CALL_MISSED ->
                c.number.isNullOrBlank() || numberMatches(c.number, v["number"])
            GestureType.SYS_APP_LAUNCHED, GestureType.SYS_APP_CLOSED ->
                c.app.isNullOrBlank() || c.app == v["app"]
            GestureType.SYS_NOTIFICATION ->
                (c.app.isNullOrBlank() || c.app == v["app"]) && textMatches(c, v["title"], v["text"])
            else -> true
        }
    }

    /**
     * Whether the config's text is found in [title] or [text]: a case-insensitive substring, or a
     * regex when match is REGEX.
     */
    fun textMatches(c: TriggerConfig, title: String?, text: String?): Boolean {
        val want = c.text?.takeIf { it.isNotBlank() } ?: return true
        val hay = listOfNotNull(title, text)
        return if (c.match == "REGEX") {
            // An invalid pattern matches nothing instead of throwing.
            val re = try { Regex(want, RegexOption.IGNORE_CASE) } catch (_: Exception) { return false }
            hay.any { re.containsMatchIn(it) }
        } else hay.any { it.contains(want, ignoreCase = true) }
    }

    /** An SSID without the quotes Android puts around it; "" for null. */
    fun cleanSsid(ssid: String?): String = ssid?.trim()?.removeSurrounding("\"") ?: ""

    /** Compares the last 9 digits, so +9665… and 05… forms of the same number match. */
    private fun numberMatches(want: String, got: String?): Boolean {
        val a = want.filter { it.isDigit() }.takeLast(9)
        val b = got?.filter { it.isDigit() }?.takeLast(9) ?: return false
        // "050 123 4567" keeps 0501234567 and compares 501234567; a wanted number with no digits
        // never matches.
        return a.isNotEmpty() && a == b
    }
}
