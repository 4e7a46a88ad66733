package com.dratetor.gen2.ui.dashboards.board

/** How the series are drawn: bars, a line, a dashed line, or a filled area. */
enum class Mark { BARS, LINE, DASHED, AREA }
