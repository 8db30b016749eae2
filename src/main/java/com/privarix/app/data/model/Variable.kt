package com.privarix.app.data.model

import com.privarix.app.core.KotlinProgram
import kotlin.math.abs
import kotlin.math.floor

/**
 * متغيّر بنوع صريح.
 *
 * القيمة دائماً كنص؛ والنوع هو ما يحدّد كيف تُفسَّر.
 *
 * @property name  اسم المتغيّر.
 * @property type  نوع المتغيّر.
 * @property value القيمة كنص.
 */
data class Variable(
    val name: String = "",
    val type: VarType = VarType.TEXT,
    val value: String = "",
) {
    companion object {
        /** اسم متغيّر صالح: حرف أو شرطة سفلية، متبوع بما يصل إلى 39 حرفاً/رقماً/شرطة سفلية. */
        private val NAME = Regex("^[\\p{L}_][\\p{L}\\p{N}_]{0,39}$")

        fun validName(n: String): Boolean = NAME.matches(n)

        /** تمثيل موحّد للرقم: بدون فاصلة عشرية عند كونه صحيحاً (5 لا 5.0). */
        fun formatNumber(d: Double): String {
            // The 1e15 bound keeps the toLong conversion exact and within Long range; larger whole
            // values and NaN keep Double's own text, e.g. 5.0 gives "5" but 1e20 gives "1.0E20".
            return if (d == floor(d) && !d.isInfinite() && abs(d) < 1e15) {
                d.toLong().toString()
            } else {
                d.toString()
            }
        }

        /**
         * يطبّع قيمة خام بحسب النوع إلى تمثيل كنصي موحّد. يعيد null إن كانت
         * القيمة غير صالحة لذلك النوع (لا رقم، أو منطقي خارج القائمة المقبولة).
         */
        fun coerce(type: VarType, raw: String): String? = when (type) {
            // Numbers are parsed and then reformatted, so "5.0" and "5" both store as "5"; an
            // unparseable string yields null.
            VarType.NUMBER -> KotlinProgram.parseNumber(raw)?.let { formatNumber(it.toDouble()) }
            // Matching is after trim and lowercase, so " YES " gives "true"; an empty or blank
            // value counts as false, not invalid.
            VarType.BOOLEAN -> when (raw.trim().lowercase()) {
                "1", "true", "on", "yes", "صح", "نعم" -> "true"
                "0", "false", "off", "no", "خطأ", "لا", "" -> "false"
                else -> null
            }
            // Text is kept as given, with no trimming.
            VarType.TEXT -> raw
        }
    }
}
