package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.ThemeTokens

// Game panel: title row with score, how-to text, size picker and new-game button,
// the board for the current game and a polite live-region status line.
@Composable
private fun GamePanel(which: NodeGame, tokens: ThemeTokens, game: Game) {
    FrostCard(
        modifier = Modifier.testTag("game-${which.title}"),
        shape = RoundedCornerShape(M3Shape.ExtraLarge),
        color = tokens.surface2Col,
        contentColor = tokens.textColor,
        border = BorderStroke(1.5.dp, tokens.gridLineC),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        // Title sits left and score right, with their bottoms aligned despite different font
        // sizes.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(which.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(game.score, color = tokens.textSecondary)
        }
        Text(
            which.how,
            color = tokens.textSecondary,
            fontSize = 14.4.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = 14.dp),
        ) {
            SizePicker(game.sizes, game.size, game::newGame)
            // Restarts at the current size; the picker instead starts a new game at the size just
            // chosen.
            OutlinedButton(onClick = { game.newGame(game.size) }) { Text("New game") }
        }
        Board {
            // Binding game to a local val gives each branch a smart cast to the concrete game type
            // its board needs.
            when (val cur = game) {
                is LinkGame -> LinkBoard(cur)
                is UntangleGame -> UntangleBoard(cur)
                is DotsGame -> DotsBoard(cur)
            }
        }
        Text(
            game.status,
            textAlign = TextAlign.Center,
            modifier =
                Modifier.fillMaxWidth().padding(top = 12.dp).semantics {
                    // A polite live region lets screen readers announce each status change without
                    // interrupting speech already in progress.
                    liveRegion = LiveRegionMode.Polite
                },
        )
    }
}
