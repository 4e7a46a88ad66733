package com.dratetor.gen2.ui.dashboards.board

/** A panel's look: a number's presentation, and a chart's decimals. */
data class Look(val unit: Figure = Figure.LOCALE, val decimals: Int = 0)
