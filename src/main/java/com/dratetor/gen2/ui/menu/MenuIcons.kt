/*
 * Supplies the navigation's menu icons, looked up by key. The lucide helper creates a square
 * ImageVector builder whose default size in dp and viewport both equal box, runs the draw block
 * through a LucideBuilder, then builds the vector. The DRAWINGS table is built from it, menuIcon
 * reads that table, and MenuIcon renders what menuIcon returns.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The Lucide-style menu-icon set used by the navigation. Each icon is an
 * ImageVector built once from path data on a square viewport.
 */

fun lucide(name: String, box: Float = 24f, draw: LucideBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = box.dp,
        defaultHeight = box.dp,
        viewportWidth = box,
        viewportHeight = box,
    ).also { LucideBuilder(it).draw() }.build()

/**
 * Eight entries, all made with the default box of 24, so each is 24dp by default on a 24 by 24
 * viewport; MenuIcon then scales it to its own size, 18dp unless the caller passes another.
 */
private val DRAWINGS: Map<String, ImageVector> = mapOf(
    "overview" to lucide("overview") {
        path("M2 6h4"); path("M2 10h4"); path("M2 14h4"); path("M2 18h4")
        path("M6 2h12a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z")
        path("M9.5 8h5"); path("M9.5 12H16"); path("M9.5 16H14")
    },
    "insights" to lucide("insights") {
        path("M3 3v16a2 2 0 0 0 2 2h16"); path("M18 17V9"); path("M13 17V5"); path("M8 17v-3")
    },
    "sales" to lucide("sales") {
        circle(8f, 21f, 1f); circle(19f, 21f, 1f)
        path("M2.05 2.05h2l2.66 12.42a2 2 0 0 0 2 1.58h9.78a2 2 0 0 0 1.95-1.57l1.65-7.43H5.12")
    },
    "stock" to lucide("stock") {
        path("M11 21.73a2 2 0 0 0 2 0l7-4A2 2 0 0 0 21 16V8a2 2 0 0 0-1-1.73l-7-4a2 2 0 0 0-2 0l-7 4A2 2 0 0 0 3 8v8a2 2 0 0 0 1 1.73z")
        path("M12 22V12"); path("M3.29 7 12 12 20.71 7"); path("m7.5 4.27 9 5.15")
    },
    "accounts" to lucide("accounts") {
        path("M10 18v-7")
        path("M11.12 2.198a2 2 0 0 1 1.76.006l7.866 3.847c.476.233.31.949-.22.949H3.474c-.53 0-.695-.716-.22-.949z")
        path("M14 18v-7"); path("M18 18v-7"); path("M3 22h18"); path("M6 18v-7")
    },
    // gear-style: settings
    "settings" to lucide("settings") {
        path("M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915")
        circle(12f, 12f, 3f)
    },
    // compass-style: explore
    "explore" to lucide("explore") {
        circle(12f, 12f, 10f)
        path("m16.24 7.76-1.804 5.411a2 2 0 0 1-1.265 1.265L7.76 16.24l1.804-5.411a2 2 0 0 1 1.265-1.265z")
    },
    // database-style: the expert entry
    "__expert" to lucide("tables") {
        // The map key, not the vector name, is what lookups match, so menuIcon("tables") returns
        // null while menuIcon("__expert") returns this drawing.
        ellipse(12f, 5f, 9f, 3f)
        path("M3 5V19A9 3 0 0 0 21 19V5")
        path("M3 12A9 3 0 0 0 21 12")
    },
)

/**
 * An exact, case-sensitive key lookup that returns null for any name not in DRAWINGS.
 */
fun menuIcon(name: String): ImageVector? = DRAWINGS[name]

@Composable
fun MenuIcon(
    name: String,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // An unknown name makes the composable return before emitting anything, so no placeholder is
    // drawn in its place.
    val drawing = menuIcon(name) ?: return
    // A null contentDescription marks the icon as decorative for accessibility, and the size
    // modifier is chained after the caller's modifier.
    Icon(imageVector = drawing, contentDescription = null, modifier = modifier.size(size), tint = tint)
}
