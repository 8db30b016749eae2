/*
 * Kind 0 tests a value against the optional filter and accepts everything when there is none;
 * other kinds wrap a map in V_2.
 */
package app.callbacks

import kotlin.jvm.internal.Lambda

class FilterMapLambda(
    val filter: W.i_2?,
    val kind: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(arg0: Any?): Any? = when (kind) {
        0 -> filter?.c(arg0) ?: true
        else -> {
            val map = arg0 as Map<*, *>
            // The filter, possibly null, is kept with the map in V_2.
            V_2(filter, map)
        }
    }
}
