package com.bralavan.screenreader.service

import N.D0_2
import N.q_2
import android.content.SharedPreferences
import com.bralavan.screenreader.core.Core
import com.google.gson.JsonObject
import t0.h_2
import java.util.regex.Matcher
import java.util.regex.Pattern

fun addPair(first: String, second: String, list: ArrayList<Pair<String, String>>) {
    list.add(Pair(first, second))
}

fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
    sb.append(a).append(b).append(c).append(d)
}

/**
 * tag is unused, and the pattern is compiled again on every call.
 */
fun matchesRegex(pattern: String, tag: String, text: String): Boolean =
    Pattern.compile(pattern).matcher(text).find()

/**
 * Any value outside 1..5 gives the string "null", not a null reference.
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
 * Computes (hash + x) * p. For example, true with x=0 and p=31 gives (1231 + 0) * 31 = 38161.
 */
fun hashFloat(h: Float, x: Int, p: Int): Int = (h.hashCode() + x) * p
fun hashBoolean(x: Int, p: Int, h: Boolean): Int = (h.hashCode() + x) * p
fun hashLong(h: Long, x: Int, p: Int): Int = (h.hashCode() + x) * p
fun hashList(h: List<*>, x: Int, p: Int): Int = (h.hashCode() + x) * p

fun jsonOf(key: String, value: String): JsonObject {
    return JsonObject().apply { addProperty(key, value) }
}

/**
 * t is called before U, and then K's result is returned.
 */
fun applyFlagsAndGet(ops: q_2, c: Boolean, k: Int): Any? {
    ops.t(c); ops.U(k)
    return ops.K()
}

/**
 * The number goes after the string, so (5, "n=") gives "n=5".
 */
fun concatIntString(n: Int, s: String): String = StringBuilder(s).append(n).toString()
/**
 * The result is b, then a, then c.
 */
fun concatLongStrings(a: Long, b: String, c: String): String = StringBuilder(b).append(a).append(c).toString()

/**
 * Only text is used. The other parameters are ignored.
 */
fun trimNonNull(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") delim: String, text: String): String = text.trim()

/**
 * sb itself is changed, and the returned string includes whatever it held before.
 */
fun appendFloatChar(sb: StringBuilder, f: Float, c: Char): String = sb.append(f).append(c).toString()
fun appendIntChar(sb: StringBuilder, n: Int, c: Char): String = sb.append(n).append(c).toString()

fun appendTwo(sb: StringBuilder, a: String, b: String): String = sb.append(a).append(b).toString()

fun newBuilderThree(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)
fun newBuilderFive(a: String, b: String, c: String, d: String, e: String): StringBuilder = StringBuilder(a).append(b).append(c).append(d).append(e)

fun singletonMap(key: String, value: Pair<*, *>): Map<String, Pair<*, *>> = mapOf(key to value)
fun singletonStringMap(key: String, value: String): Map<String, String> = mapOf(key to value)
fun compileMatcher(@Suppress("UNUSED_PARAMETER") tag: String, @Suppress("UNUSED_PARAMETER") n: String, pattern: String, @Suppress("UNUSED_PARAMETER") x: String, text: String): Matcher = Pattern.compile(pattern).matcher(text)

fun checkAll(v1: Int, v2: Int, v3: Int, v4: Int, v5: Int) { m0.g_2.c(v1); m0.g_2.c(v2); m0.g_2.c(v3); m0.g_2.c(v4); m0.g_2.c(v5) }

fun applyAndCall(x: Int, ops: q_2, c: Int, action: h_2) {
    ops.g0(x); ops.c(c, action)
}

fun invokeAndSet(x: Int, apply: V.a_2, target: D0_2, ops: q_2, k: Int) {
    apply.invoke(target, ops, x); ops.U(k)
}

fun applyFourFlags(ops: q_2, a: Boolean, b: Boolean, c: Boolean, d: Boolean) {
    ops.t(a); ops.t(b); ops.t(c); ops.t(d)
}

/**
 * apply() writes asynchronously, so the value may not be on disk when this returns.
 */
fun putStringPref(prefs: SharedPreferences, key: String, value: String) { prefs.edit().putString(key, value).apply() }
fun putBooleanPref(prefs: SharedPreferences, key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
/**
 * tag is ignored. The interrupt and queue flags pass through to Core.speak unchanged.
 */
fun speakResource(svc: ReaderService, resId: Int, tag: String, interrupt: Boolean, queue: Boolean) { Core.speak(svc.getString(resId), interrupt, queue) }
/**
 * Any non-null value throws. Only null passes.
 */
fun assertNotCastable(v: Any?) { if (v != null) throw ClassCastException() }
