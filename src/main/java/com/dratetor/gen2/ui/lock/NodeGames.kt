/*
 * Shows a picker for the three NodeGame puzzles and, below it, a panel for the chosen puzzle, with
 * each board painted on a Compose Canvas. NodeGames holds the chosen game and writes its key to
 * the GameStore under "last". GamePanel remembers one Game object per game and store, and
 * gamePanelContent places the score, size picker, board and status line around it. Each board
 * reads the game's current state on every composition, draws it, and sends taps, drags and keys
 * back through the game's methods and the pointer handlers. Hover, keyboard focus and the
 * Animatables for turns and win pulses are remembered per board, mostly keyed on the puzzle's
 * layout, so starting a new puzzle resets them.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.menu.LucideBuilder
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeTokens
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * TOP and BOTTOM are the two ends of the brand gradient: brand(0f) gives TOP and brand(1f) gives
 * BOTTOM, and the boards also use both ends for their vertical gradients.
 */
private val TOP = Color(0xFF6366F1)
private val BOTTOM = Color(0xFFD946EF)
/**
 * Paints Untangle edges that currently cross another edge.
 */
private val UNLIT = Color(0xFF334155)
/**
 * Marks player 2's claimed boxes and edges on the Dots board.
 */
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

        // The layout is chosen from the measured width, not the window. At 600 dp the cards stack
        // full-width in a Column, and at 900 dp they sit side by side with equal weights.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val stacked = maxWidth < 720.dp
            // The card list takes the cell modifier from its caller, so the same cards work in
            // both layouts. Modifier.weight is only reachable inside the Row's scope, which is why
            // it is built there.
            val cards: @Composable (cell: Modifier) -> Unit = { cell ->
                NodeGame.entries.forEach { game ->
                    val selected = game == chosen
                    GameCard(
                        game = game,
                        pressed = selected,
                        modifier = cell,
                    ) {
                        // The local state changes first, so the panel switches at once, and then
                        // the key is saved. Clicking the card that is already open saves the same
                        // key again and leaves the panel as it is.
                        chosen = game
                        store.set("last", String.serializer(), game.key)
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

        // key(it) ties the panel's remembered Game and board state to the chosen entry. Switching
        // games therefore builds a fresh panel instead of reusing the slots of the previous one.
        chosen?.let { key(it) { GamePanel(it, store) } }
    }
}

/**
 * Describes a Map<String, Int> for kotlinx.serialization. It is internal, so other files in the
 * module can pass it to GameStore get and set calls.
 */
internal val BEST: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())

/**
 * Card for one game. The pressed flag drives four things together: the state description, a
 * brighter fill, a thicker border, and a border in the game's node colour.
 */
@Composable
private fun GameCard(
    game: NodeGame,
    pressed: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val theme = LocalAppTheme.current
    Surface(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                // Only the selected card reports "open"; every other card reports an empty state
                // description.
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
            // The icon is decorative, so it has no content description; the title and blurb text
            // next to it carry the meaning.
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
    store.set("last", String.serializer(), game.key)
}

/**
 * The when is an expression over the enum, so adding a NodeGame entry will not compile until it
 * gets an icon here. Every icon uses the same 40-unit viewport.
 */
private fun gameIcon(game: NodeGame): ImageVector {
    return when (game) {
        NodeGame.LINK -> lucide("link", 40f) {
            // Draws three strokes from the point (20,20): up to (20,6), right to (34,20), and
            // diagonally to (9,31). Circles are then placed at the three ends, and a larger circle
            // of radius 7 marks the shared point as the hub.
            path("M20 20V6M20 20h14M20 20 9 31", stroke = 4.5f)
            circle(20f, 6f, 4.5f, true)
            circle(34f, 20f, 4.5f, true)
            circle(9f, 31f, 4.5f, true)
            circle(20f, 20f, 7f, true)
        }

        NodeGame.UNTANGLE -> lucide("untangle", 40f) {
            untangleIcon()
        }

        NodeGame.DOTS -> lucide("dots", 40f) {
            dotsIcon()
        }
    }
}

// NodeGames.kt — icones i panell dels jocs de nodes.

// Icona: quatre nodes als vèrtexs units per les diagonals i el costat esquerre.
fun LucideBuilder.untangleIcon() {
    path("M7 9 33 31M7 31 33 9M7 9v22", stroke = 3.5f)
    // The circles are drawn after the path, so each node disc covers the end of the lines that
    // meet there.
    listOf(7f to 9f, 33f to 31f, 7f to 31f, 33f to 9f).forEach { (x, y) -> circle(x, y, 5f, fill = true) }
}

// Icona: quadrat ombrejat amb una graella de 3x3 nodes.
fun LucideBuilder.dotsIcon() {
    // The stroke width of 0 leaves only the 25% fill. The outline of the same square is drawn on
    // the next line.
    path("M6 6h14v14H6z", fill = true, fillAlpha = 0.25f, stroke = 0f)
    // Outlines the top-left square and adds a horizontal segment from (20,20) to (34,20).
    path("M6 6h14v14H6zM20 20h14", stroke = 3.5f)
    // Nine discs at every pairing of 6, 20 and 34, drawn last so they sit on top of the square and
    // the segment.
    listOf(6f, 20f, 34f).forEach { y -> listOf(6f, 20f, 34f).forEach { x -> circle(x, y, 3.5f, fill = true) } }
}

@Composable
private fun GamePanel(which: NodeGame, store: GameStore) {
    val tokens = LocalAppTheme.current.tokens
    // Instanciado una vez por juego y store.
    val game = androidx.compose.runtime.remember(which, store) {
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
        gamePanelContent(which, tokens, game)
    }
}

// Game panel: title row with score, how-to text, size picker and new-game button,
// the board for the current game and a polite live-region status line.
@Composable
private fun gamePanelContent(which: NodeGame, tokens: ThemeTokens, game: Game) {
    // Fully qualified so that this call resolves to the material3 Card. The Card call in GamePanel
    // above takes two modifiers, which is a different signature.
    androidx.compose.material3.Card(
        modifier = Modifier.testTag("game-${which.title}"),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = tokens.bgPaper, contentColor = tokens.textPrimary),
        border = BorderStroke(1.5.dp, tokens.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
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
            // SizePicker calls this adapter with the size the user picks from the menu.
            SizePicker(game.sizes, game.size, NewGameAdapter(game))
            // Restarts the puzzle at the size currently selected; it does not open the picker.
            OutlinedButton(onClick = { game.newGame(game.size) }) { Text("New game") }
        }
        Board {
            // Chooses the board by the runtime type of the game. A Game that is none of these
            // three would leave the Board empty.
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
                    // A polite live region, so screen readers announce status changes after
                    // current speech instead of interrupting it.
                    liveRegion = LiveRegionMode.Polite
                },
        )
    }
}

// Board content: a bordered, rounded square sized to the smaller of the
// available width and the given height.
@Composable
private fun BoxWithConstraintsScope.boardBoxContent(
    tall: Dp,
    tokens: ThemeTokens,
    content: @Composable () -> Unit
) {
    // The square side is the smaller of the two values. With maxWidth 300 dp and tall 400 dp the
    // side is 300 dp; with maxWidth 500 dp it is 400 dp.
    val side = if (maxWidth < tall) maxWidth else tall
    Box(
        modifier = Modifier
            .size(side)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, tokens.divider, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

// Pulse scale: swell to ~1.30 by 40%, then settle to 1.0 by 100%.
private fun blip(t: Float): Float = when {
    // Any time outside 0..1 gives normal size, so tiles whose pulse has not started yet, or has
    // already ended, are drawn at scale 1. Examples: t = 0.2 gives 1.15, t = 0.4 gives 1.30, and t
    // = 0.7 gives 1.15.
    t <= 0f -> 1f
    t >= 1f -> 1f
    t < 0.40f -> 1f + (t / 0.40f) * 0.30f
    else -> 1.30f - ((t - 0.40f) / 0.60f) * 0.30f
}

private fun focusOf(focus: MutableIntState) = focus.intValue

private fun setFocus(focus: MutableIntState, value: Int) {
    focus.intValue = value
}

private fun isFocused(focused: MutableState<Boolean>) = focused.value

private fun setFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

/**
 * Has the same value as UNLIT. The Link board uses it for tiles the analysis marks as not lit.
 */
private val unlit = Color(0xFF334155)

private fun hoverOf(hover: MutableIntState) = hover.intValue

private fun setHover(hover: MutableIntState, value: Int) {
    hover.intValue = value
}

/**
 * The tile receives keyboard selection before the rotate call, so a click also moves the focus
 * ring. The target angle advances, and the animation starts, only when game.rotate reports that
 * the turn happened.
 */
private fun onTileRotate(
    game: LinkGame,
    targets: FloatArray,
    scope: CoroutineScope,
    focus: MutableIntState,
    angles: List<Animatable<Float, AnimationVector1D>>,
    i: Int,
    dir: Int,
) {
    setFocus(focus, i)
    if (game.rotate(i, dir)) {
        // Targets keep accumulating and are never wrapped. Three clockwise turns from 0 give 270,
        // and a fourth gives 360 rather than 0, so the stored angle always follows the direction
        // of each turn.
        targets[i] += dir * 90f
        scope.launch { animateLinkAngle(angles, i, targets) }
    }
}

private fun describeBoard(n: Int, game: LinkGame, semantics: SemanticsPropertyReceiver) {
    // The board description includes the game status, so it changes whenever the status text does.
    semantics.contentDescription = "Link board, $n by $n tiles. ${game.status}"
}

private fun drawBoard(
    n: Int,
    analysis: LinkAnalysis,
    light: Color,
    angles: List<Animatable<Float, AnimationVector1D>>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
    s: LinkState,
    blips: Animatable<Float, AnimationVector1D>,
    deepest: Int,
    canvas: DrawScope,
) = with(canvas) {
    // Each tile is laid out on a 100-unit grid scaled to the canvas width.
    val sc = size.width / (n * 100f)
    fun tile(i: Int, block: DrawScope.() -> Unit) {
        // Row-major placement. For i = 6 with n = 4 the tile is in column 2, row 1, so it is
        // shifted by (200·sc, 100·sc).
        val tx = (i % n) * 100 * sc
        val ty = (i / n) * 100 * sc
        translate(tx, ty, block)
    }
    for (i in 0 until n * n) {
        val dim = !analysis.lit[i]
        // Lit tiles take their colour from the centre of their row. In row 0 of 4 that is
        // brand(0.125), and in row 3 it is brand(0.875).
        val tileColor = if (dim) unlit else brand((i / n + 0.5f) / n)
        val radius = 16 * sc
        tile(i) {
            // A background inset 3 units on each side, so neighbouring tiles keep a 6-unit gap
            // between them. It is a little brighter under the pointer.
            drawRoundRect(
                if (hoverOf(hover) == i) Color.White.copy(alpha = 0.09f) else Color.White.copy(alpha = 0.05f),
                topLeft = Offset(3 * sc, 3 * sc),
                size = Size(94 * sc, 94 * sc),
                cornerRadius = CornerRadius(radius),
            )
            // The ring is drawn only while the canvas holds focus and the selection is on this
            // tile. Without focus, every tile gets the faint 1.5-unit outline.
            val focusRing = isFocused(focused) && focusOf(focus) == i
            drawRoundRect(
                if (focusRing) light else Color.White.copy(alpha = 0.06f),
                topLeft = Offset(3 * sc, 3 * sc),
                size = Size(94 * sc, 94 * sc),
                cornerRadius = CornerRadius(radius),
                style = Stroke(if (focusRing) 4 * sc else 1.5f * sc),
            )
            val c = Offset(50 * sc, 50 * sc)
            // Only the arms and node discs rotate about the tile centre; the background and focus
            // ring stay upright.
            withTransform({ rotate(angles[i].value, pivot = c) }) {
                // Component arms.
                val m = s.base[i]
                for (d in 0 until 4) {
                    // Bit d of the base mask turns on the arm in direction LinkRules.D[d]. Each
                    // offset is multiplied by 50 from the centre, so an offset of 1 reaches the
                    // tile's edge at 100 units.
                    if (m and (1 shl d) != 0) {
                        val (ex, ey) = LinkRules.D[d]
                        drawLine(
                            tileColor,
                            c,
                            Offset((ex * 50 + 50) * sc, (ey * 50 + 50) * sc),
                            16 * sc,
                        )
                    }
                }
                // Once solved, tiles pop one after another by their depth.
                val pop = if (s.done) {
                    // The win animation value runs 0..1 over (deepest·70 + 600) ms. A tile at
                    // depth k starts its 600 ms pulse k·70 ms in. With deepest = 3 and the
                    // animation value at 0.5, elapsed time is 405 ms, so a depth-2 tile gets t =
                    // (405 − 140)/600 ≈ 0.44 and scale ≈ 1.28.
                    blip(
                        (blips.value * (deepest * 70 + 600) - analysis.depth[i] * 70) /
                            600f,
                    )
                } else 1f
                // The hub gets a ring plus a large disc, and tiles where LinkRules.count of the
                // mask is 1 get a mid-sized disc. Both of these pop. Every other tile gets a small
                // dot that keeps its size.
                if (i == LinkRules.hubOf(n)) {
                    drawCircle(tileColor.copy(alpha = 0.7f), 33 * sc * pop, c, style = Stroke(3 * sc))
                    drawCircle(tileColor, 24 * sc * pop, c)
                } else if (LinkRules.count(m) == 1) {
                    drawCircle(tileColor, 18 * sc * pop, c)
                } else {
                    drawCircle(tileColor, 8 * sc, c)
                }
            }
        }
    }
}

/** Board for the untangle game: drag nodes to move them. */
@Composable
private fun UntangleBoard(game: UntangleGame) {
    val s = game.state
    val page = LocalAppTheme.current.tokens.bgDefault
    // Takes only the first component of game.crossings: one flag per edge, indexed like s.edges.
    val (hit) = game.crossings
    // The drag and hover indexes are keyed on the edge list, so a new puzzle clears any node that
    // was held or hovered. -1 means no node.
    val dragged = remember(s.edges) { mutableIntStateOf(-1) }
    val hover = remember(s.edges) { mutableIntStateOf(-1) } // the node under the cursor
    // Runs once the puzzle is solved; drives the node blip.
    val solved = remember(s.edges) { Animatable(if (s.done) 1f else 0f) }
    LaunchedEffect(s.done) {
        if (s.done && solved.value < 1f) solved.animateTo(1f, tween(600, easing = LinearEasing))
    }
    // Points live in a board space 1000 units wide, and one unit is size.width / boardSize pixels.
    // On a 500 px canvas a unit is 0.5 px, so a touch at x = 250 maps to board x = 500.
    val boardSize = UntangleRules.V.toFloat()

    Canvas(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = "Untangle board, ${s.n} nodes. ${game.status}" }
            // One drag per gesture: the press grabs the nearest node and its release ends the move.
            .pointerInput(s.edges) { awaitEachGesture { handleUntangleDrag(boardSize, game, dragged) } }
            .pointerInput(s.edges) { awaitPointerEventScope { trackHover(boardSize, game, hover) } }
    ) {
        // The scale is recomputed on every draw from the current canvas width, so resizing needs
        // no extra state.
        val u = size.width / boardSize
        val grad = Brush.verticalGradient(listOf(brand(0f), brand(1f)), endY = size.height)
        s.edges.forEachIndexed { k, (a, b) ->
            val from = Offset(s.pts[a][0] * u, s.pts[a][1] * u)
            val to = Offset(s.pts[b][0] * u, s.pts[b][1] * u)
            // Edges that cross another edge are painted flat; the others share the vertical
            // gradient. Both use the same 7-unit width and round caps.
            if (hit[k]) drawLine(UNLIT, from, to, strokeWidth = 7f * u, cap = StrokeCap.Round)
            else drawLine(grad, from, to, strokeWidth = 7f * u, cap = StrokeCap.Round)
        }

        // Nodes paint last (over the lines), with the dragged node on top.
        for (k in s.pts.indices.sortedWith(DraggedFirstComparator(dragged))) {
            val p = Offset(s.pts[k][0] * u, s.pts[k][1] * u)
            // The soft halo marks the node under the pointer or the node being dragged.
            if (k == hover.intValue || k == dragged.intValue) drawCircle(Color(0x33818CF8), radius = 46f * u, center = p)
            val r = 26f * u * blip(solved.value)
            drawCircle(grad, radius = r, center = p)
            // A ring in the page colour separates each node from the lines beneath it.
            drawCircle(page, radius = r, center = p, style = Stroke(width = 6f * u))
        }
    }
}

/** Index of the first edge whose hit zone contains the tap, or -1 if none.
 *  The tap is divided by [unit] so the zones are in board units. */
internal fun DotsGeometry.edgeAt(at: Offset, unit: Float): Int {
    // Hit zones skip 16 units at each end of an edge and reach 32 units to either side of it. Take
    // a horizontal edge (50,50)–(200,50) and a vertical edge (50,50)–(50,200): a tap at (70,70)
    // lies in both zones, and the edge with the lower index wins.
    val px = at.x / unit
    val py = at.y / unit
    return edges.indexOfFirst { e ->
        val horiz = e.ay == e.by
        if (horiz) px >= e.ax + 16 && px <= e.bx - 16 && py >= e.ay - 32 && py <= e.ay + 32
        else px >= e.ax - 32 && px <= e.ax + 32 && py >= e.ay + 16 && py <= e.by - 16
    }
}

/** Draws the dots board: claimed boxes, open and claimed edges, then the node grid. */
private fun dotsBoardDraw(
    boardSize: Float,
    geo: DotsGeometry,
    state: DotsState,
    flash: Animatable<Float, *>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
): DrawScope.() -> Unit = {
        val u = size.width / boardSize
        val grad = Brush.verticalGradient(
            listOf(brand(0f), brand(1f)),
            startY = 0f, endY = size.height)

        // boxes
        for (bi in geo.boxes.indices) {
            // Boxes are numbered row by row. With b = 3, box 5 is in row 1, column 2, so its
            // top-left corner is at (350, 200).
            val r = bi / state.b
            val c = bi % state.b
            val x = 50f + c * 150f
            val y = 50f + r * 150f
            val own = state.box[bi]
            if (own == 1) drawRoundRect(Color(0x2E8B5CF6),
                Offset((x + 12) * u, (y + 12) * u),
                Size(126 * u, 126 * u),
                CornerRadius(16 * u))
            else if (own == 2) drawRoundRect(Color(0x29F59E0B),
                Offset((x + 12) * u, (y + 12) * u),
                Size(126 * u, 126 * u),
                CornerRadius(16 * u))
            // The owner's mark is centred in the box, 75 units in from its corner: a filled
            // gradient disc for player 1 and an amber ring for player 2.
            val cx = (x + 75f) * u
            val cy = (y + 75f) * u
            if (own == 1) drawCircle(brush = grad, radius = 19 * u, center = Offset(cx, cy))
            else if (own == 2) drawCircle(color = AMBER, radius = 16 * u, center = Offset(cx, cy),
                style = Stroke(7 * u))
        }
        // edges
        geo.edges.forEachIndexed { ei, e ->
            val horiz = e.ay == e.by
            val owner = state.owner[ei]
            // Open edges are drawn as round-capped dashes with a near-zero dash length, which
            // gives a dotted line, inset 34 units from each dot. An open edge is highlighted only
            // on player 1's turn, when it is hovered or keyboard-focused.
            if (owner == 0) {
                val hot = (hover.intValue == ei || (focused.value && focus.intValue == ei)) &&
                        state.turn == 1
                drawLine(
                    color = Color(0xFF818CF8).copy(alpha = if (hot) 0.85f else 0.30f),
                    start = if (horiz) Offset((e.ax + 34) * u, e.ay * u)
                    else Offset(e.ax * u, (e.ay + 34) * u),
                    end = if (horiz) Offset((e.bx - 34) * u, e.by * u)
                    else Offset(e.bx * u, (e.by - 34) * u),
                    strokeWidth = 9 * u,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(0.1f * u, 22 * u)))
            } else {
                // Only the most recent edge pulses. flash runs from 0 to 2, so the pulse fires
                // twice: width goes 13 → 22 → 13 units, for example 17.5 at flash = 0.25. The
                // pulse ends at 0 because 2 % 1 = 0.
                val pulse = if (ei == state.last) (1f - abs((flash.value % 1f) - 0.5f) * 2f) else 0f
                val len = (13f + 9f * pulse) * u
                val a = Offset(e.ax * u, e.ay * u)
                val b = Offset(e.bx * u, e.by * u)
                if (owner == 1) drawLine(grad, a, b, strokeWidth = len, cap = StrokeCap.Round)
                else drawLine(AMBER, a, b, strokeWidth = len, cap = StrokeCap.Round)
            }
        }
        // dots
        for (r in 0..state.b) {
            for (c in 0..state.b) {
                drawCircle(grad, 15 * u, Offset((50f + c * 150f) * u, (50f + r * 150f) * u))
            }
        }
    }

/** Nearest node center to a touch, within [within] of the board's unit scale; -1 if none. */
internal fun untangleNearest(game: UntangleGame, at: Offset, unit: Float, within: Float): Int {
    // Starting from within makes it a strict upper bound. With no points, or within ≤ 0, the
    // result is -1, and a tie keeps the lower index.
    var best = -1
    var bestDistance = within
    for (k in game.state.pts.indices) {
        val p = game.state.pts[k]
        // The touch is converted to board units before measuring, so within is also a distance in
        // board units.
        val d = hypot(p[0] - at.x / unit, p[1] - at.y / unit)
        if (d < bestDistance) { bestDistance = d; best = k }
    }
    return best
}

// ---------------------------------------------------------------------------
//  Shared chrome
// ---------------------------------------------------------------------------

@Composable
private fun SizePicker(
    sizes: List<Pair<Int, String>>,
    size: Int,
    onSize: (Int) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true },
            modifier = Modifier.semantics { contentDescription = "Size" }) {
            // The label falls back to empty text when the current size has no entry in sizes.
            Text("Size: ${sizes.firstOrNull { it.first == size }?.second ?: ""}")
        }
        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            sizes.forEach { (v, label) ->
                DropdownMenuItem(text = { Text(label) },
                    onClick = { open = false; onSize(v) })
            }
        }
    }
}

/**
 * A play board whose size is capped at 70% of the window height.
 */
@Composable
private fun Board(content: @Composable () -> Unit) {
    val t = LocalAppTheme.current.tokens
    val window = LocalWindowInfo.current.containerSize
    // Example: a 1000 px tall window at density 2 caps the board at 350 dp.
    val maxBoard = with(LocalDensity.current) { (window.height * 0.7f).toDp() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The width fills the row up to the cap, and aspectRatio(1f) keeps the board square.
        Surface(
            modifier = Modifier
                .widthIn(max = maxBoard)
                .fillMaxWidth()
                .heightIn(max = maxBoard)
                .aspectRatio(1f),
            color = t.bgPaper,
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 1.dp,
        ) { content() }
    }
}

/* ---------- Dots and Links ---------- */

@Composable
private fun DotsBoard(game: DotsGame) {
    val s = game.state
    val geo = game.geometry
    // Board units are a 50-unit margin on each side plus 150 units per square. For b = 3 that is
    // 550 units.
    val boardSize = (s.b * 150 + 100).toFloat()
    // Hover and keyboard focus are keyed on the geometry, so a new board starts with neither set.
    val hover = remember(geo) { mutableIntStateOf(-1) }
    val focus = remember(geo) { mutableIntStateOf(-1) }
    val focused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val flash = remember { Animatable(0f) }
    // The computer answers after a short pause when it is its turn.
    LaunchedEffect(s) {
        // Keyed on the state object, so every new state restarts this pause. The pause is 700 ms
        // when no edge is claimed yet, 420 ms when game.again is set, and 650 ms otherwise.
        if (s.turn != 2) return@LaunchedEffect
        delay(if (s.owner.none { it != 0 }) 700L else if (game.again) 420L else 650L)
        // Re-checks the state after the pause, so a move picked for a board that changed in the
        // meantime, for example by New game, is not played.
        if (game.state == s) game.play(DotsRules.choose(geo, s), 2)
    }
    // Restart the blink of the last line on every move.
    LaunchedEffect(s.last, s.owner) {
        // Restarts the double pulse from zero whenever the last move or the owners change. While
        // nothing has been played, last stays below 0 and nothing animates.
        if (s.last >= 0) {
            flash.snapTo(0f)
            flash.animateTo(2f, tween(1800, easing = LinearEasing))
        }
    }
    // Recomputed on every composition, so keyboard navigation only visits edges that are still
    // unclaimed.
    val free = s.owner.indices.filter { s.owner[it] == 0 }
    Canvas(
        Modifier.fillMaxSize()
            .semantics { contentDescription = "Dots and Links board, " + s.b + " by " + s.b + " squares. " + game.status }
            .focusRequester(focusRequester)
            .onFocusChanged { setFocused(focused, it.isFocused) }
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || free.isEmpty()) return@onKeyEvent false
                // at is -1 when nothing is focused or the focused edge has been claimed. Both
                // Right and Left then land on free[0].
                val at = free.indexOf(readFocus(focus))
                when (event.key) {
                    Key.DirectionRight, Key.DirectionDown -> setFocus(focus, free[(at + 1).mod(free.size)])
                    // Moving left from index 0 wraps to the last free edge. For free = [2, 5, 9],
                    // Left from 5 goes to 2, and Right from 9 wraps to 2.
                    Key.DirectionLeft, Key.DirectionUp -> setFocus(focus, free[(if (at >= 0) at - 1 else 0).mod(free.size)])
                    // Enter and Space play only on player 1's turn and only on an edge that is
                    // still free.
                    Key.Enter, Key.Spacebar -> if (s.turn == 1 && readFocus(focus) in free) game.play(readFocus(focus), 1)
                    else -> return@onKeyEvent false
                }
                // Returning true consumes every handled key, so arrows do not also scroll or move
                // focus elsewhere.
                true
            }
            .pointerInput(geo) { awaitPointerEventScope { handleDotsBoardPointer(boardSize, game, geo, hover, focusRequester, focus) } }
    ) { dotsBoardDraw(boardSize, geo, s, flash, hover, focused, focus)(this) }
}

private fun readFocus(focus: MutableIntState): Int = focus.intValue

/** Link board: turn the tiles to wire every node to the hub; a solved board pops out from the hub. */
@Composable
private fun LinkBoard(game: LinkGame) {
    val s = game.state
    val n = s.n
    val analysis = game.analysis
    val light = LocalAppTheme.current.tokens.primaryLight
    val scope = rememberCoroutineScope()
    // Per-cell turn angles in degrees, reset whenever the base layout changes.
    val cells = n * n
    val base = s.base
    // Keyed on base, so a new layout restarts from s.rot. Later turns change only these targets
    // and are not reset by changes to rot.
    val targets = remember(base) { FloatArray(cells) { s.rot[it] * 90f } }
    val angles = remember(base) { List(cells) { Animatable(targets[it]) } }
    // 0..1 propagation from the hub out to the deepest tile (win-state reveal).
    val win = remember(base) { Animatable(if (s.done) 1f else 0f) }
    // Falls back to 0 when the depth array is empty, which gives the plain 600 ms pulse.
    val maxDepth = analysis.depth.maxOrNull() ?: 0
    // Ripples: animate only when the board transitions to solved.
    LaunchedEffect(s.done) {
        // The duration 600 + maxDepth·70 matches the timing in drawBoard, so the deepest tile
        // finishes its pulse exactly as the animation ends.
        if (s.done && win.value < 1f) win.animateTo(1f, tween(600 + maxDepth * 70, easing = LinearEasing))
    }
    // Keyboard selection starts on the top-left tile and resets whenever the layout changes.
    val sel = remember(base) { mutableIntStateOf(0) }
    val focused = remember { mutableStateOf(false) }
    val hover = remember { mutableIntStateOf(-1) }
    val focus = remember { FocusRequester() }
    // Passing sel as the focus means a tile turned by click or key also becomes the selected tile.
    val apply = { i: Int, d: Int -> onTileRotate(game, targets, scope, sel, angles, i, d) }
    Canvas(
        Modifier
            .fillMaxSize()
            .semantics { describeBoard(n, game, this) }
            .focusRequester(focus)
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    // Arrows move within the grid and stop at its edges but still return true.
                    // With n = 4, Right from tile 7 stays on 7, and Down moves it to 11.
                    Key.DirectionLeft -> { if (sel.intValue % n > 0) sel.intValue--; true }
                    Key.DirectionRight -> { if (sel.intValue % n < n - 1) sel.intValue++; true }
                    Key.DirectionUp -> { if (sel.intValue / n > 0) sel.intValue -= n; true }
                    Key.DirectionDown -> { if (sel.intValue / n < n - 1) sel.intValue += n; true }
                    // Shift reverses the turn, passing -1 instead of 1 as the direction.
                    Key.Enter, Key.Spacebar -> { apply(sel.intValue, if (e.isShiftPressed) -1 else 1); true }
                    else -> false
                }
            }
            .pointerInput(n, base) { awaitPointerEventScope { handleLinkBoardPointer(n, apply, hover, focus) } },
    ) { drawBoard(n, analysis, light, angles, hover, focused, sel, s, win, maxDepth, this) }
}
