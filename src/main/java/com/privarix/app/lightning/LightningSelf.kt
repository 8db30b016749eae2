package com.privarix.app.lightning

/** Looks up a vocabulary string by key (falling back to the key itself) and fills its {0}, {1}, … placeholders. */
fun V(k: String, vararg a: Any?): String {
    val base = LtSelfVocab.map[k] ?: k
    var s = base
    // Each argument replaces {index} via toString, so null becomes "null"; a missing key still
    // gets substituted.
    for (i in a.indices) s = s.replace("{${i}}", a[i].toString())
    return s
}
