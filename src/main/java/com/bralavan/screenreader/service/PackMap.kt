package com.bralavan.screenreader.service

import java.util.LinkedHashMap

// Maps sound-pack files to events by name: exact ruleset match, token-chain and substring fallback for
// unfamiliar packs, and a FALLBACK family (e.g. the scroll directions reuse the scroll tone). Pure.
object PackMap {
    /** Event -> candidate name tokens in preference order; earlier events claim files first. */
    val RULES: List<Pair<String, List<String>>> = listOf(
        "focus_action" to listOf("focus_action","focusactionable","focus_actionable","actionable","focus_button","button_focus","可点击","按钮"),
        "first_item" to listOf("first_item","firstitem","list_top","top_item","first","第一"),
        "last_item" to listOf("last_item","lastitem","list_bottom","bottom_item","last","最后"),
        "next_item" to listOf("next_item","nextitem","next","下一"),
        "prev_item" to listOf("prev_item","previous_item","previtem","previous","prev","上一"),
        "long_press" to listOf("long_press","longpress","long_click","longclick","long_clicked","hold","长按"),
        "activate" to listOf("activate","clicked","click","tap","press","select","单击","点击"),
        "scroll_up" to listOf("scroll_up","scrollup","page_up","上滚","向上滚动"),
        "scroll_down" to listOf("scroll_down","scrolldown","page_down","下滚","向下滚动"),
        "scroll_left" to listOf("scroll_left","scrollleft","page_left","左滚"),
        "scroll_right" to listOf("scroll_right","scrollright","page_right","右滚"),
        "scroll" to listOf("scroll_tone","scrolled","scroll","page","滚动","翻页"),
        "edge" to listOf("edge","boundary","border","end_of_list","limit","bump","边界","到头"),
        "error" to listOf("error","fail","wrong","invalid","错误","失败"),
        "window" to listOf("window_state","window","screen_change","app_open","open","notification","notify","窗口","通知"),
        "toggle" to listOf("toggle","switch","check","checked","开关"),
        "ocr_done" to listOf("ocr","recogni","complete","done","识别","完成"),
        "swipe_right" to listOf("swipe_right","right"),
        "swipe_left" to listOf("swipe_left","left"),
        "swipe_up" to listOf("swipe_up","up"),
        "swipe_down" to listOf("swipe_down","down"),
        "swipe_back_forth" to listOf("back_forth","backforth","zigzag"),
        "tap_multi" to listOf("double_tap","multi_tap","two_finger_tap","tap_multi"),
        "hold_multi" to listOf("hold_multi","multi_hold"),
        "swipe_multi" to listOf("swipe_multi","multi_swipe","two_finger"),
        "gesture" to listOf("gesture","swipe","手势"),
        // Editing
        "copy_append" to listOf("copy_append","append"),
        "copy" to listOf("copy","clipboard","复制"),
        // Power
        "charger_on" to listOf("charger_on","charging","power_connected","plug_in","plugged","充电"),
        "charger_off" to listOf("charger_off","power_disconnected","unplug","拔出"),
        "battery_low" to listOf("battery_low","low_battery","battery","低电"),
        // Meta
        "reader_on" to listOf("reader_on","service_on","start","ready","启动"),
        "reader_off" to listOf("reader_off","service_off","stop","exit","关闭"),
        "speech_on" to listOf("speech_on","voice_on","unmute","chime_up"),
        "speech_off" to listOf("speech_off","voice_off","mute","chime_down"),
        "progress" to listOf("progress","volume_beep","beep","进度"),
        // Device / system (live state)
        "unlock" to listOf("unlock","unlocked","user_present","解锁"),
        "screen_off" to listOf("screen_off","screenoff","lock","locked","sleep","锁屏","熄屏"),
        "screen_on" to listOf("screen_on","screenon","wake","亮屏"),
        "focus" to listOf("focus","hover","tick","navigation","nav","move","焦点","移动"))

    /** family members that fall back to another event's file when a pack lacks them. */
    val FALLBACK: Map<String, String> = mapOf(
        "scroll_up" to "scroll", "scroll_down" to "scroll", "scroll_left" to "scroll", "scroll_right" to "scroll",
        "focus_action" to "focus", "copy_append" to "copy",
        "swipe_right" to "gesture", "swipe_left" to "gesture", "swipe_up" to "gesture", "swipe_down" to "gesture")

    /** 3 exact (normalized == token); 2 token-chain match (file tokens contain the token's chain as a
     * contiguous run); 1 plain substring; 0 = no. An all-ASCII token must be at least 6 chars long to
     * substring-match; a token with a non-ASCII char substring-matches at any length. */
    private fun score(norm: String, tok: String): Int {
        // A name equal to the token wins outright without splitting.
        if (norm == tok) return 3
        val parts = tokens(norm)
        val t = tokens(tok)
        // Whole tokens must match in order, so "swipe_up" in "big_swipe_up_1" scores 2 but "up"
        // does not match "update".
        if (t.isNotEmpty() && parts.windowed(t.size).any { it == t }) return 2
        val cjk = tok.any { it.code > 127 }
        // Short ASCII tokens like "up" or "tap" would match inside unrelated words, so they need
        // an exact or token match; CJK tokens have no separators and may be short.
        return if (cjk || tok.length >= 6) if (norm.contains(tok)) 1 else 0 else 0
    }
    private fun tokens(s: String): List<String> = s.split('_').filter { it.isNotEmpty() }

    /** For each requested event in ruleset order, pick the still-unused file matched by the earliest
     * token; ties on the same token break on the higher score. Events still missing then take the file
     * already mapped to their FALLBACK family event. The result keeps ruleset order. */
    fun map(files: List<String>, events: List<String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        val used = hashSetOf<String>()
        // Names are normalized once up front, keeping the original name as the mapped value.
        val candidates = files.map { it to norm(it) }
        for ((evt, anchors) in RULES) {
            // Events are visited in RULES order, not requested order, so earlier rules such as
            // "focus_action" claim a file before "focus" can.
            if (evt !in events) continue
            var bestIdx = Int.MAX_VALUE
            var bestScore = 0
            var best: String? = null
            anchors.forEachIndexed { i, tok ->
                candidates.forEach { (f, n) ->
                    if (f !in used) {
                        val s = score(n, tok)
                        // Lower token index beats any score; for "next_item" a file matching
                        // "nextitem" by substring loses to one matching "next_item" exactly only
                        // when both hit the same index.
                        if (s > 0 && (i < bestIdx || (i == bestIdx && s > bestScore))) {
                            bestIdx = i; bestScore = s; best = f
                        }
                    }
                }
            }
            // An event with no match stays absent here and may still be filled by FALLBACK.
            best?.let { result[evt] = it; used += it }
        }
        for ((fbe, fbp) in FALLBACK) {
            // A fallback reuses a file already mapped, so the same file can serve several events;
            // the target must itself have been requested and matched.
            if (fbe in events && fbe !in result) result[fbp]?.let { result[fbe] = it }
        }
        return result
    }

    /**
     * Strips any directory and extension, lowercases, and turns runs of spaces, hyphens and dots
     * into one underscore, e.g. "Sounds/Scroll - Up.ogg" becomes "scroll_up".
     */
    fun norm(name: String): String =
        name.substringAfterLast('/').substringBeforeLast('.').lowercase()
            .replace(Regex("[\\s\\-.]+"), "_").replace(Regex("_+"), "_").trim('_')
}
