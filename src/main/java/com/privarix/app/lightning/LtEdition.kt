package com.privarix.app.lightning

/**
 * الأنماط الثلاثة: LOCAL و ADVANCED و HYBRID؛ المعرّف المجهول ⇒ HYBRID
 */
enum class LtEdition(val id: String) {
    /**
     * The ids are the stored form; renaming one makes saved values resolve to HYBRID.
     */
    LOCAL("local"), ADVANCED("advanced"), HYBRID("hybrid");
    companion object {
        /**
         * Null, blank or unknown ids all yield HYBRID.
         */
        fun of(id: String?): LtEdition =
            entries.firstOrNull { it.id == id } ?: HYBRID
    }
}
