package com.privarix.app.core

import com.privarix.app.data.model.GestureType

/** Detector gesture codes ([KeyCodes] G_*) to trigger types: the code is the index in [GESTURES]. */
object CoreCodes {

    val GESTURES: List<GestureType> = listOf(
        GestureType.POWER_TRIPLE_PRESS,            // 0  G_POWER_3
        GestureType.POWER_QUADRUPLE_PRESS,         // 1  G_POWER_4
        GestureType.VOLUME_UP_LONG_PRESS,          // 2
        GestureType.VOLUME_DOWN_LONG_PRESS,        // 3
        GestureType.VOLUME_UP_DOUBLE_PRESS,        // 4
        GestureType.VOLUME_UP_TRIPLE_PRESS,
        GestureType.VOLUME_UP_QUADRUPLE_PRESS,
        GestureType.VOLUME_UP_QUINTUPLE_PRESS,
        GestureType.VOLUME_DOWN_DOUBLE_PRESS,      // 8
        GestureType.VOLUME_DOWN_TRIPLE_PRESS,
        GestureType.VOLUME_DOWN_QUADRUPLE_PRESS,
        GestureType.VOLUME_DOWN_QUINTUPLE_PRESS,
        GestureType.VOLUME_UP_THEN_DOWN,           // 12
        GestureType.VOLUME_DOWN_THEN_UP,           // 13
        GestureType.VOLUME_UP_DOUBLE_PRESS_HOLD,   // 14
        GestureType.VOLUME_UP_TRIPLE_PRESS_HOLD,
        GestureType.VOLUME_DOWN_DOUBLE_PRESS_HOLD, // 16
        GestureType.VOLUME_DOWN_TRIPLE_PRESS_HOLD,
        GestureType.POWER_DOUBLE_PRESS_HOLD,       // 18
        GestureType.POWER_TRIPLE_PRESS_HOLD,
        GestureType.POWER_QUADRUPLE_PRESS_HOLD,
        GestureType.VOLUME_SEQUENCE,               // 21
        GestureType.POWER_DOUBLE_PRESS,            // 22
    )

    /** The trigger for detector [code], or null for an unknown code. */
    fun gesture(code: Long): GestureType? =
        if (code in 0L until GESTURES.size.toLong()) GESTURES[code.toInt()] else null
}
