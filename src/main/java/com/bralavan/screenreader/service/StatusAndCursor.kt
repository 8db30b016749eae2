package com.bralavan.screenreader.service

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** Reader status gestures and text-editing cursor moves. */
object StatusAndCursor {

    /**
     * Handles a READER_* gesture and returns the text to speak. Gestures that are
     * not time, battery, status or pitch adjust the media volume.
     */
    fun reader(ctx: Context, svc: ReaderService?, gesture: String): String = when (gesture) {
        "READER_TIME" -> time(ctx)
        "READER_BATTERY" -> battery(ctx)
        "READER_STATUS" -> "${time(ctx)}. ${battery(ctx)}"
        // Pitch rises/falls via the Core setting so it persists + reapplies.
        "READER_PITCH_UP", "READER_PITCH_DOWN" -> {
            // Pitch moves in steps of 10 within 50..200, starting from 100 when unset. From 100,
            // UP gives 110; at 200, UP stays at 200.
            val p = step(Core.int_("speech_pitch", 100), if (gesture.endsWith("UP")) 1 else -1, 10, 50, 200)
            // The value is stored before apply() so the speech engine reads the new pitch.
            Core.set("speech_pitch", p.toString()); svc?.speech?.apply()
            ctx.getString(R.string.st_pitch, p)
        }
        // Volume: the media stream, with the new level as feedback.
        else -> {
            val am = ctx.getSystemService(AudioManager::class.java)
            am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (gesture.endsWith("UP")) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0
            )
            // The level is read after the adjustment, so the feedback is the new level. Flag 0
            // asks for no system volume UI or sound.
            ctx.getString(R.string.st_volume, am.getStreamVolume(AudioManager.STREAM_MUSIC), am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        }
    }

    /** Moves [value] by [direction] steps of [by], clamped to [lo]..[hi]. */
    fun step(value: Int, direction: Int, by: Int, lo: Int, hi: Int): Int = (direction * by + value).coerceIn(lo, hi)

    /** Time + full date. */
    private fun time(ctx: Context): String {
        val now = java.util.Date()
        return "${android.text.format.DateFormat.getTimeFormat(ctx).format(now)}, " +
            java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(now)
    }

    /** Battery level + charging. */
    private fun battery(ctx: Context): String {
        val bm = ctx.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
        val level = bm?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
        // A missing scale defaults to 100. Level 45 on scale 50 gives 90%.
        val scale = bm?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Level from the sticky broadcast; BATTERY_PROPERTY_CAPACITY is the
        // fallback read when the broadcast gives none.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale
            else ctx.getSystemService(android.os.BatteryManager::class.java)
                .getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val status = bm?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, 0) ?: 0
        // A full battery on the charger also counts as charging.
        val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL
        return ctx.getString(R.string.st_battery, pct) +
            if (charging) ", " + ctx.getString(R.string.st_charging) else ""
    }

    // --- text editing: cursor moves ---
    // Every step speaks only what was crossed (no full readback).

    /** The focused editable field, or null. */
    private fun editTarget(service: ReaderService): AccessibilityNodeInfo? = try {
        ((service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY))?.takeIf { it.isEditable }
            ?: service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable && it.isFocused })
    } catch (e: Throwable) { null }

    /** The text between two offsets, each clamped to the string. */
    fun crossed(text: String, before: Int, after: Int): String {
        val a = min(before, after).coerceIn(0, text.length)
        val b = max(before, after).coerceIn(0, text.length)
        return text.substring(a, b)
    }

    /**
     * Moves the text cursor one character in [direction] and speaks the character
     * it crossed; false when no editable field has focus.
     */
    fun editCursor(service: ReaderService, direction: Int): Boolean {
        val node = editTarget(service) ?: return false
        // Hint text counts as an empty field, so a hint is never spelled as crossed text.
        val before = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val cursor = node.textSelectionEnd   // where reading starts (−1 = unknown)
        val ar = java.util.Locale.getDefault().language == "ar"
        // An unknown cursor is stepped from the field's end.
        val target = charStep(before.length, cursor, direction)
        if (target == null) {   // at field start/end
            service.sounds.event(5)
            Core.speak(service.getString(if (direction > 0) R.string.ed_text_end else R.string.ed_text_start), false, false)
            return true
        }
        val move = Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT,
                AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER)
            putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, false)
        }
        val action = if (direction > 0) AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
            else AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
        var ok = runCatching { node.performAction(action, move) }.getOrDefault(false)
        // Verify the move actually advanced; else set the selection to the target
        var landed = target
        if (ok) {
            runCatching { node.refresh() }
            val now = node.textSelectionEnd
            // The refresh is needed because the node's selection is otherwise the stale value. An
            // unchanged or unknown cursor counts as a failed move and falls through to
            // SET_SELECTION.
            if (now >= 0 && now != cursor) landed = now else ok = false
        }
        if (!ok) {
            runCatching {
                ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, target)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, target)
                })
            }
        }
        // Still returns true: a field had focus, so the gesture is consumed even though only the
        // error sound plays.
        if (!ok) { service.sounds.event(7); return true }

        // An unknown cursor is measured from the field's end, as in charStep. In "abc", cursor 1
        // landing at 2 crosses "b".
        val landedText = crossed(before, if (cursor < 0) before.length else cursor, landed)
        val speech = when {
            node.isPassword -> service.getString(R.string.ed_char_hidden)
            landedText.isNotEmpty() -> Spell.split(landedText).joinToString(" ") { Spell.name(it, ar) }
            else -> null
        }
        // Landing on either boundary adds the start or end notice after the character.
        val edge = when (landed) { 0 -> service.getString(R.string.ed_text_start); before.length -> service.getString(R.string.ed_text_end); else -> null }
        // With no character and no edge, an empty string is spoken.
        Core.speak(listOf(speech?.ifEmpty { null }, edge).filterNotNull().joinToString(", "), false, false)
        return true
    }

    /** Step from the current cursor, or hop from the field's end when the cursor's unknown. */
    fun charStep(length: Int, cursor: Int, direction: Int): Int? {
        // An unknown cursor counts as the end. Length 5, cursor -1, direction -1 gives 4. Cursor
        // 5, direction +1 gives 6, which is out of range, so null.
        val base = if (cursor < 0) length else cursor.coerceIn(0, length)
        val target = base + direction
        return target.takeIf { it in 0..length }
    }

    /**
     * "EDIT_WORD_NEXT" gives WORD. Any unrecognised middle part falls back to CHARACTER.
     */
    fun granularity(gesture: String): Int = when (gesture.substringAfter("EDIT_").substringBefore('_')) {
        "LINE" -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE
        "WORD" -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD
        else -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER
    }

    fun cursor(service: ReaderService, gesture: String): String? {
        // The input focus if it's editable, else the accessibility focus.
        // No field -> refuse + buzz.
        val node = try {
            (service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT))?.takeIf { it.isEditable }
                ?: service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
        } catch (e: Throwable) { null }
            ?: run { service.sounds.event(7); return service.getString(R.string.st_no_edit) }
        // Measure the move from where the cursor sits now.
        val before = node.textSelectionEnd
        val args = Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, granularity(gesture))
            putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, false)
        }
        val action = if (gesture.endsWith("NEXT"))
            AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
        else
            AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
        val moved = runCatching { node.performAction(action, args) }.getOrDefault(false)
        if (!moved) { service.sounds.event(7); return null }
        // Only an editable node's selection is meaningful; otherwise stay silent.
        if (!node.isEditable) return null
        runCatching { node.refresh() }
        val after = node.textSelectionEnd
        val text = node.text?.toString().orEmpty()
        // min/max ordering lets a backward move yield the same text. An unknown start of -1 clamps
        // to 0.
        val crossedText = crossed(text, before, after)
        val spoken = when {
            // A single character is spoken by its name. Longer spans, such as a word or line, are
            // spoken as they are.
            crossedText.length == 1 -> Spell.name(crossedText, Locale.getDefault().language == "ar")
            crossedText.isEmpty() -> null
            else -> crossedText
        }
        return spoken
    }

}
