package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.theme.localAppTheme
import kotlinx.serialization.builtins.serializer

@Composable
private fun GameCard(
    game: NodeGame,
    pressed: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val theme = localAppTheme.current
    // When pressed, the fill brightens from 4% to 8% white and the border thickens to 2dp in the
    // game's colour.
    Surface(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                // A pressed card reports "open" as its accessibility state; mergeDescendants =
                // false leaves the title and blurb as separate nodes.
                stateDescription = if (pressed) "open" else ""
            },
        shape = RoundedCornerShape(16.dp),
        color = if (pressed) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.04f),
        contentColor = theme.tokens.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(if (pressed) 2.dp else 1.dp, if (pressed) game.node else theme.tokens.divider),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative; the title text carries the name.
            Icon(
                imageVector = gameIcon(game),
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = game.node,
            )
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = game.title, fontWeight = FontWeight.Bold)
                Text(text = game.blurb, color = theme.tokens.textSecondary, fontSize = 13.6.sp, lineHeight = 18.sp)
            }
        }
    }
}

private fun chosenGame(chosen: MutableState<NodeGame>): NodeGame = chosen.value

private fun setChosenGame(chosen: MutableState<NodeGame>, value: NodeGame) {
    chosen.value = value
}

// Selects the game and remembers its key as the last one played.
private fun onChosenGame(game: NodeGame, store: GameStore, chosen: MutableState<NodeGame>) {
    setChosenGame(chosen, game)
    // The value is game.key under "last" with String.serializer(), so reads must use the same key
    // and serializer.
    store.set("last", String.serializer(), game.key)
}

private fun gameIcon(game: NodeGame): ImageVector {
    // This when is an expression, so it must cover every NodeGame, and a new game needs its own
    // icon branch here.
    return when (game) {
        NodeGame.LINK -> lucide("link", 40f) {
            // The coordinates are on a 40-unit grid: three spokes run from the hub at (20,20) to
            // (20,6), (34,20) and (9,31).
            path("M20 20V6M20 20h14M20 20 9 31", strokeWidth = 4.5f)
            circle(20f, 6f, 4.5f, true)
            circle(34f, 20f, 4.5f, true)
            circle(9f, 31f, 4.5f, true)
            // The hub circle (radius 7) is larger than the 4.5 end dots.
            circle(20f, 20f, 7f, true)
        }

        NodeGame.UNTANGLE -> lucide("untangle", 40f) {
            untangleIcon(this)
        }

        NodeGame.DOTS -> lucide("dots", 40f) {
            dotsIcon(this)
        }
    }
}
