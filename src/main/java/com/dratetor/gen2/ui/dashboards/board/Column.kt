package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/**
 * A column: a name plus, optionally, how it is shown and the colour it is drawn in.
 */
data class Column(val name: String, val look: Look? = null, val gauge: Color? = null)
