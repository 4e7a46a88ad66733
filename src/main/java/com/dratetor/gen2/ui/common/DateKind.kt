package com.dratetor.gen2.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The date, date-time and time inputs: each with its typed format hint and the
 * width it leaves as icon room.
 */
enum class DateKind(val hint: String, val iconRoom: Dp) {
    DATE("yyyy-mm-dd", 156.dp),
    /**
     * The DATE and TIME hints, joined by a space.
     */
    DATETIME("yyyy-mm-dd hh:mm", 204.dp),
    TIME("hh:mm", 112.dp),
}
