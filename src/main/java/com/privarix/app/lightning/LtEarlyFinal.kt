package com.privarix.app.lightning

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * سباق بين النتيجة المحلية والإصلاح:
 * يصل المحلي أولاً → يُعرض هو. يصل الإصلاح أولاً → يُمنَح المحلي مهلة قصيرة:
 * يصل خلالها → يُعرض المحلي. تنتهي → يُعرض الإصلاح (Early).
 */
object LtEarlyFinal {
    @Volatile var ON = true            // مفتاح الرجوع: false ⇒ انتظار المحلي دون مهلة
    const val GRACE_MS = 30L           // مهلة المحلي بعد وصول الإصلاح أولاً
    const val BG_CAP_MS = 1500L
    data class Early(val text: String)

    // يحذف علامات الترقيم والرموز والمسافات والتشكيل والتطويل قبل المقارنة
    fun norm(s: String): String =
        s.lowercase().replace(Regex("""[\p{P}\p{S}\s\u064B-\u0652\u0640]+"""), "")
    fun same(a: String?, b: String?): Boolean = norm(a ?: "") == norm(b ?: "")

    /**
     * يُنهي بأول تسليم: المحلي بنصّه، أو إشارة مبكرة (Early) من الإصلاح.
     * عند Early: تعطيل أو نصّ فارغ أو محلي منتهٍ ⇒ انتظار المحلي؛
     * وإلا فمهلة graceMs للمحلي، ثم الإصلاح.
     */
    suspend fun <T> pick(
        local: Deferred<T>, advancedText: Deferred<String>,
        graceMs: Long = GRACE_MS,
    ): Any? {
        /**
         * Whichever deferred completes first wins; if both are already complete, select prefers
         * the clause listed first, so the local result wins ties.
         */
        val first = select<Any?> {
            local.onAwait { it }
            advancedText.onJoin { runCatching { Early(advancedText.await()) }.getOrElse { local.await() } }
        }
        if (first !is Early) return first
        /**
         * A blank early text carries nothing worth showing, so it never replaces the local result.
         */
        if (!ON || first.text.isBlank()) return local.await()
        /**
         * Local may have finished between the select and this line; returning it avoids starting a
         * timer.
         */
        if (local.isCompleted) return local.await()
        /**
         * A negative grace is clamped to zero, which gives local no extra time at all.
         */
        val localRaced = withTimeoutOrNull(graceMs.coerceAtLeast(0L)) { local.await() }
        /**
         * A local result of null is indistinguishable from a timeout here, so it falls back to
         * Early.
         */
        return localRaced ?: first
    }
}
