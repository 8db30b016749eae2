package com.bralavan.screenreader.service

/** The quadruple-tap gesture family and the gesture names that are
 *  hidden from listings. Pure. */
object QuadTaps {
    /** The quad-tap gesture names. */
    val QUAD_NAMES: List<String> = listOf(
        "SR_1_QUADRUPLE_TAP", "SR_2_QUADRUPLE_TAP",
        "SR_3_QUADRUPLE_TAP", "SR_4_QUADRUPLE_TAP",
        "SR_1_QUADRUPLE_TAP_HOLD", "SR_2_QUADRUPLE_TAP_HOLD",
        "SR_3_QUADRUPLE_TAP_HOLD", "SR_4_QUADRUPLE_TAP_HOLD",
    )
    /** Gesture names hidden unless the caller passes `true`. */
    val IMPOSSIBLE: Set<String> = setOf(
        "SR_1_TRIPLE_TAP", "SR_1_TRIPLE_TAP_HOLD", "SR_2_TAP_HOLD",
        "SR_4_TAP_HOLD", "SR_4_TRIPLE_TAP_HOLD",
    )
    /** Composed gesture names; currently none. */
    val COMPOSED: Set<String> = emptySet()
    /** Quadruple-tap names are always hidden; with `false`, the
     *  IMPOSSIBLE names and those starting with SR_E_ are hidden
     *  too. */
    fun hidden(name: String, err: Boolean): Boolean =
        name.contains("QUADRUPLE") || (!err && (name in IMPOSSIBLE || name.startsWith("SR_E_")))
}
