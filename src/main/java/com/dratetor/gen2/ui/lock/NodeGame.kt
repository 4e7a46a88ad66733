/*
 * Defines the three node puzzles as constants. Each one carries a lowercase key, a display title,
 * the colour of its nodes, a one-line blurb and a longer how-to-play text, so a screen can list or
 * look up a game from one value.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.ui.graphics.Color

/** A node puzzle game, with its key, title, node colour and help texts. */
enum class NodeGame(
    val key: String,
    val title: String,
    val node: androidx.compose.ui.graphics.Color,
    val blurb: String,
    val how: String,
) {
    LINK(
        key = "link",
        title = "Link",
        node = androidx.compose.ui.graphics.Color(0xFF6366F1),
        blurb = "Turn the tiles until every node is wired to the hub.",
        how = "Tap a tile to turn it clockwise. Right-click, or Shift+Enter, turns it back. Wire every node to the big hub, with no loose ends.",
    ),
    UNTANGLE(
        key = "untangle",
        title = "Untangle",
        node = androidx.compose.ui.graphics.Color(0xFFA855F7),
        blurb = "Drag the nodes until no two links cross.",
        how = "Drag the nodes until no two links cross. A link lights up once nothing crosses it.",
    ),
    /**
     * Only this game's title differs from its capitalised key, and only its help text describes
     * turns against the computer.
     */
    DOTS(
        key = "dots",
        title = "Dots & Links",
        node = androidx.compose.ui.graphics.Color(0xFFD946EF),
        blurb = "Close more squares than the computer does.",
        how = "Take turns linking two neighbouring dots. Close a square to claim it, then go again. Most squares wins.",
    ),
}
