/*
 * Holds the vector icons for the pdf viewer, each built by lucide from a name and a block of path
 * and circle calls. All of them are created together the first time the object is used, and are
 * then reused.
 */
package com.dratetor.gen2.ui.document

import androidx.compose.ui.graphics.vector.ImageVector
import com.dratetor.gen2.ui.menu.lucide

internal object ViewerIcons {
    val Close: ImageVector = lucide("close") {
        path("M18 6 6 18")
        path("m6 6 12 12")
    }
    val ZoomOut: ImageVector = lucide("zoom-out") {
        circle(11f, 11f, 8f)
        path("m21 21-4.35-4.35")
        path("M8 11h6")
    }
    /**
     * Repeats the three ZoomOut calls and adds one more path. A change to the shared shape must be
     * made in both icons.
     */
    val ZoomIn: ImageVector = lucide("zoom-in") {
        circle(11f, 11f, 8f)
        path("m21 21-4.35-4.35")
        path("M11 8v6")
        path("M8 11h6")
    }
    val Rotate: ImageVector = lucide("rotate") {
        path("M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8")
        path("M21 3v5h-5")
    }
    val Print: ImageVector = lucide("print") {
        path("M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2")
        path("M6 9V3a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v6")
        path("M7 14h10a1 1 0 0 1 1 1v6a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1v-6a1 1 0 0 1 1-1z")
    }

    val Share: ImageVector = lucide("share") {
        circle(18f, 5f, 3f)
        circle(6f, 12f, 3f)
        circle(18f, 19f, 3f)
        path("M8.59 13.51l6.83 3.98")
        path("M15.41 6.51l-6.82 3.98")
    }
    val Download: ImageVector = lucide("download") {
        path("M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4")
        path("M7 10l5 5 5-5")
        path("M12 15V3")
    }
}
