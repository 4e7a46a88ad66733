package com.dratetor.gen2.ui.menu

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Stroke icons for the shell menu, built with the lucide path builder.
 */
object ShellIcons {
    // Hamburger: three lines.
    val Burger: ImageVector = lucide("burger") {
        path("M4 6h16M4 12h16M4 18h16")
    }

    // Home: roof + door.
    val Home: ImageVector = lucide("home") {
        path("M3 11l9-8 9 8M5 10v10h5v-6h4v6h5V10")
    }

    val ChevronDown: ImageVector = lucide("down") {
        path("M6 9l6 6 6-6")
    }

    val ChevronUp: ImageVector = lucide("up") {
        path("M6 15l6-6 6 6")
    }

    val Plus: ImageVector = lucide("plus") {
        path("M5 12h14M12 5v14")
    }

    val Minus: ImageVector = lucide("minus") {
        // Same stroke as the horizontal bar in Plus, so the two icons line up.
        path("M5 12h14")
    }

    // Undo: arrow curving back to the left.
    val Undo: ImageVector = lucide("undo") {
        path("M9 7H15a4 4 0 0 1 0 8H7")
        path("M10 4L7 7L10 10")
    }

    // Lock: body rect + shackle.
    val Lock: ImageVector = lucide("lock") {
        path("M5 11h14a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2z")
        // The radius-5 arc spans x 7 to 17, a half circle; both legs end at y 11, the body's top
        // edge.
        path("M7 11V7a5 5 0 0 1 10 0v4")
    }
}
