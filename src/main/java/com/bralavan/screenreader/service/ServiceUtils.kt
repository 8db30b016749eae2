/*
 * Stateless helpers for the service: string building, regex matching, hash-combining steps,
 * single-entry maps and JSON objects, SharedPreferences writes, Compose Composer group handling,
 * and speaking a string resource through Core. No helper keeps state between calls. The Composer
 * helpers open and close groups, so each caller must keep begin and end calls paired in the order
 * the composer expects.
 */
package com.bralavan.screenreader.service

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import com.bralavan.screenreader.core.Core
import com.google.gson.JsonObject
import java.util.regex.Matcher
import java.util.regex.Pattern

object ServiceUtils {
fun addPair(first: String, second: String, list: ArrayList<Pair<String, String>>) {
    list.add(Pair(first, second))
}

fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
    sb.append(a).append(b).append(c).append(d)
}

/**
 * The pattern is compiled on every call, and find succeeds on a match anywhere in text, not only
 * on a whole-string match; tag does not affect the result.
 */
fun matchesRegex(pattern: String, tag: String, text: String): Boolean =
    Pattern.compile(pattern).matcher(text).find()

/**
 * Codes 1 to 5 map to names; any other value, including 0, yields the four-letter string "null",
 * not a null reference.
 */
fun layoutStateName(s: Int): String = when (s) {
    1 -> "Measuring"
    2 -> "LookaheadMeasuring"
    3 -> "LayingOut"
    4 -> "LookaheadLayingOut"
    5 -> "Idle"
    else -> "null"
}

/**
 * Each hash step adds the value's hashCode to the running hash x, then multiplies by p; for
 * example hashBoolean(0, 31, true) gives (1231 + 0) * 31 = 38161.
 */
fun hashFloat(h: Float, x: Int, p: Int): Int = (h.hashCode() + x) * p
fun hashBoolean(x: Int, p: Int, h: Boolean): Int = (h.hashCode() + x) * p
fun hashLong(h: Long, x: Int, p: Int): Int = (h.hashCode() + x) * p
fun hashList(h: List<*>, x: Int, p: Int): Int = (h.hashCode() + x) * p

fun jsonOf(key: String, value: String): JsonObject {
    return JsonObject().apply { addProperty(key, value) }
}

/**
 * Closes the current node when c is true, else the current replaceable group, then opens a
 * replaceable group keyed by k and returns what the composer has remembered at that group's
 * current slot.
 */
fun applyFlagsAndGet(ops: Composer, c: Boolean, k: Int): Any? {
    end(ops, c); ops.startReplaceableGroup(k)
    return ops.rememberedValue()
}

/** Ends a node when isNode is true, else a replaceable group. */
private fun end(ops: Composer, isNode: Boolean) { if (isNode) ops.endNode() else ops.endReplaceableGroup() }

/**
 * The number goes after s, so n = 5 and s = "x" give "x5"; concatLongStrings places a between b
 * and c.
 */
fun concatIntString(n: Int, s: String): String = StringBuilder(s).append(n).toString()
fun concatLongStrings(a: Long, b: String, c: String): String = StringBuilder(b).append(a).append(c).toString()

/**
 * Only text is trimmed; name and delim do not affect the result.
 */
fun trimNonNull(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") delim: String, text: String): String = text.trim()

/**
 * These helpers mutate the caller's builder and return its whole contents, not just the appended
 * part.
 */
fun appendFloatChar(sb: StringBuilder, f: Float, c: Char): String = sb.append(f).append(c).toString()
fun appendIntChar(sb: StringBuilder, n: Int, c: Char): String = sb.append(n).append(c).toString()

fun appendTwo(sb: StringBuilder, a: String, b: String): String = sb.append(a).append(b).toString()

fun newBuilderThree(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)
fun newBuilderFive(a: String, b: String, c: String, d: String, e: String): StringBuilder = StringBuilder(a).append(b).append(c).append(d).append(e)

fun singletonMap(key: String, value: Pair<*, *>): Map<String, Pair<*, *>> = mapOf(key to value)
fun singletonStringMap(key: String, value: String): Map<String, String> = mapOf(key to value)
/**
 * Only pattern and text are used; the returned matcher has not run yet, so the caller must call
 * find or matches.
 */
fun compileMatcher(@Suppress("UNUSED_PARAMETER") tag: String, @Suppress("UNUSED_PARAMETER") n: String, pattern: String, @Suppress("UNUSED_PARAMETER") x: String, text: String): Matcher = Pattern.compile(pattern).matcher(text)

fun <T> applyAndCall(x: Int, ops: Composer, c: Int, action: T.(Int) -> Unit) {
    ops.updateRememberedValue(x); ops.apply(c, action)
}

/**
 * The replaceable group opened here stays open, so the caller must end it later.
 */
fun <T> invokeAndSet(x: Int, apply: SkippableUpdater<T>.(Composer, Int) -> Unit, target: SkippableUpdater<T>, ops: Composer, k: Int) {
    apply.invoke(target, ops, x); ops.startReplaceableGroup(k)
}

/**
 * Closes four levels in order a, b, c, d, each as a node when its flag is true and as a
 * replaceable group otherwise.
 */
fun applyFourFlags(ops: Composer, a: Boolean, b: Boolean, c: Boolean, d: Boolean) {
    end(ops, a); end(ops, b); end(ops, c); end(ops, d)
}

/**
 * Each call opens its own editor and commits with apply, which writes asynchronously, so separate
 * calls are not batched.
 */
fun putStringPref(prefs: SharedPreferences, key: String, value: String) { prefs.edit().putString(key, value).apply() }
fun putBooleanPref(prefs: SharedPreferences, key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
/**
 * tag is ignored. The interrupt and queue flags pass through to Core.speak unchanged. svc is the
 * ReaderService; only its getString is used.
 */
fun speakResource(svc: Context, resId: Int, tag: String, interrupt: Boolean, queue: Boolean) { Core.speak(svc.getString(resId), interrupt, queue) }
/**
 * Throws for any non-null value; null returns normally.
 */
fun assertNotCastable(v: Any?) { if (v != null) throw ClassCastException() }
}
