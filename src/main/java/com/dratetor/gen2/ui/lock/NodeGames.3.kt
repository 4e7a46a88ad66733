package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.LucideBuilder
import com.dratetor.gen2.ui.theme.LocalAppTheme

// NodeGames.kt — icones i panell dels jocs de nodes.

// Icona: quatre nodes als vèrtexs units per les diagonals i el costat esquerre.
fun LucideBuilder.gameIcon1() {
    path("M7 9 33 31M7 31 33 9M7 9v22", sw = 3.5f)
    // Drawn after the path, so each node covers the line ends at its centre.
    listOf(7f to 9f, 33f to 31f, 7f to 31f, 33f to 9f).forEach { (x, y) -> circle(x, y, 5f, fill = true) }
}

// Icona: quadrat ombrejat amb una graella de 3x3 nodes.
fun LucideBuilder.gameIcon2() {
    // Drawn first with no stroke, so the outline and nodes that follow sit on top of this
    // translucent fill.
    path("M6 6h14v14H6z", fill = true, alpha = 0.25f, sw = 0f)
    path("M6 6h14v14H6zM20 20h14", sw = 3.5f)
    listOf(6f, 20f, 34f).forEach { y -> listOf(6f, 20f, 34f).forEach { x -> circle(x, y, 3.5f, fill = true) } }
}

@Composable
private fun GamePanel(which: NodeGame, store: GameStore) {
    val c = LocalAppTheme.current.tokens
    // Instanciado una vez por juego y store.
    val game = androidx.compose.runtime.remember(which, store) {
        // As an expression over NodeGame, this when must map every game value or it will not
        // compile.
        when (which) {
            NodeGame.LINK -> LinkGame(store)
            NodeGame.UNTANGLE -> UntangleGame(store)
            NodeGame.DOTS -> DotsGame(store)
        }
    }
    Card(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 16.dp)
    ) {
        gamePanelContent(which, c, game)
    }
}
