/*
 * A two-argument function that ignores its first argument, takes the values from the V_2 passed
 * second, and returns null when they are empty.
 */
package app.callbacks

import kotlin.jvm.internal.Lambda

class MapMergeFunction(
    arity: Int
) : Lambda<Any?>(arity), o2.d_2 {
    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        val values = (arg1 as V_2).d()
        return if (values.isEmpty()) null else values
    }

    companion object {
        /**
         * The shared instance has arity 2, matching invoke.
         */
        @JvmField
        val instance: MapMergeFunction = MapMergeFunction(2)
    }
}
