package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

private val TOP = Color(0xFF6366F1)
private val BOTTOM = Color(0xFFD946EF)
private val UNLIT = Color(0xFF334155)
private val AMBER = Color(0xFFF59E0B)

/** Interpolates linearly between TOP and BOTTOM, fully opaque. */
private fun brand(t: Float) = Color(
    red = TOP.red + (BOTTOM.red - TOP.red) * t,
    green = TOP.green + (BOTTOM.green - TOP.green) * t,
    blue = TOP.blue + (BOTTOM.blue - TOP.blue) * t,
)

// Game picker: intro text, one card per game and the panel of the chosen game.
@Composable
fun NodeGames(store: GameStore, modifier: Modifier = Modifier) {
    val tokens = LocalAppTheme.current.tokens
    // Starts on the game last saved under "last", if any.
    var chosen by remember(store) { mutableStateOf(store.get("last", String.serializer())?.let { key -> NodeGame.entries.firstOrNull { it.key == key } }) }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "WHILE YOU'RE AWAY",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.16.em,
        )
        Text(
            "Three small puzzles, one for each node in our logo. Nothing moves until you do, and your games stay in this browser.",
            modifier = Modifier.widthIn(max = 544.dp).padding(top = 6.dp, bottom = 16.dp),
            color = tokens.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Below 720dp the cards stack at full width. From 720dp up they share one row, with
            // equal widths from weight(1f) and 12dp gaps.
            val stacked = maxWidth < 720.dp
            // Each layout passes its own cell modifier, because Modifier.weight only exists inside
            // RowScope and has to be created within the Row.
            val cards: @Composable (cell: Modifier) -> Unit = { cell ->
                NodeGame.entries.forEach { game ->
                    val selected = game == chosen
                    GameCard(
                        game = game,
                        pressed = selected,
                        modifier = cell,
                    ) {
                        chosen = game
                        // This must use the same "last" key and String serializer as the read in
                        // the initializer above, or the saved choice will not be restored on the
                        // next visit.
                        store.set("last", game.key, String.serializer())
                    }
                }
            }
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    cards(Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    cards(Modifier.weight(1f))
                }
            }
        }

        // Keying the panel on the game makes Compose drop its remembered state when another game
        // is picked, so a new game never inherits the previous game's state.
        chosen?.let { key(it) { GamePanel(it, store) } }
    }
}

internal val BEST: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())
