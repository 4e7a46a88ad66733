/*
 * Defines paging and alpha constants plus icons that the lucide builder draws from SVG path
 * strings; only the two chevrons are internal, so the rest of the module can use them.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.ui.graphics.vector.ImageVector
import com.dratetor.gen2.ui.menu.LucideBuilder
import com.dratetor.gen2.ui.menu.lucide

private const val PAGE = 50
private const val STALE_ALPHA = 0.4f

internal val ChevronLeft: ImageVector = lucide("chevron-left") { path("m15 18-6-6 6-6") }
internal val ChevronRight: ImageVector = lucide("chevron-right") { path("m9 18 6-6-6-6") }
/**
 * Combines several paths with a circle of radius 6 centred at 16,16 in one icon.
 */
private val CalendarClock: ImageVector =
    lucide("calendar-clock") {
        path("M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5")
        path("M16 2v4"); path("M8 2v4"); path("M3 10h5")
        path("M17.5 17.5 16 16.3V14")
        circle(16f, 16f, 6f)
    }
private val ChevronDown: ImageVector = lucide("chevron-down") { path("m6 9 6 6 6-6") }

private const val MAX_PAGE_END = 1000
