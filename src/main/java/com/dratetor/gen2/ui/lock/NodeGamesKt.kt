/*
 * Draws and drives a rotate-the-tiles cable puzzle on a single Compose Canvas. LinkBoard reads the
 * game's state and analysis, turns arrow keys, Enter/Space and pointer presses into game.rotate
 * calls, and animates each accepted quarter turn per cell. drawRot draws one cell's connector
 * shape inside the tiles painted by drawBoardTiles. Layers paint in a fixed order (rotated tiles,
 * dark covers for inactive cells, hover highlight, solved-state wave, focus ring), so each later
 * layer sits on top of the earlier ones. State keyed on s.base resets when the layout changes.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.launch

/** Interactive link puzzle: rotate cable cells to join the network. */
@Composable
private fun LinkBoard(game: LinkGame) {
    val s = game.state
    val n = s.n
    val a = game.analysis
    val light = LocalAppTheme.current.tokens.primaryLight
    val scope = rememberCoroutineScope()
    // Per-cell turn angles in degrees, reset whenever the base layout changes.
    val cells = n * n
    val base = s.base
    // Seeded from the game's quarter-turn counts, so rot 3 starts at 270 degrees.
    val offsets = remember(base) { FloatArray(cells) { s.rot[it] * 90f } }
    // Each Animatable starts at its cell's current angle, so the first frame shows the board as it
    // is, with no spin-in.
    val anim = remember(base) { List(cells) { Animatable(offsets[it]) } }
    // 0..1 propagation from the powered core out to the deepest endpoint (win-state reveal).
    val win = remember(base) { Animatable(if (s.done) 1f else 0f) }
    // A depth below zero marks a cell the analysis did not reach. An empty depth array gives 0,
    // which later disables the wave.
    val maxDepth = a.depth.maxOrNull() ?: 0
    // Ripples: animate only when the board transitions to solved.
    LaunchedEffect(s.done) {
        // Duration grows with depth. For maxDepth 5 it runs 600 + 350 = 950 ms. The win.value
        // check keeps a finished reveal from restarting.
        if (s.done && win.value < 1f) win.animateTo(1f, tween(600 + maxDepth * 70, easing = LinearEasing))
    }
    // The selection returns to cell 0 on a new layout. Focus and hover survive because they are
    // not keyed on base.
    val sel = remember(base) { mutableIntStateOf(0) }
    val focused = remember { mutableStateOf(false) }
    val hover = remember { mutableIntStateOf(-1) }
    val focus = remember { FocusRequester() }
    // Selection moves to the turned cell even when game.rotate refuses the turn. Only an accepted
    // turn changes the stored angle and animates.
    val apply = { i: Int, d: Int ->
        sel.intValue = i
        if (game.rotate(i, d)) {
            // offsets[i] holds the logical target angle, so the next step starts from where this
            // animation will end.
            val target = offsets[i] + d * 90f
            offsets[i] = target
            // A new animateTo on the same Animatable cancels the running one and continues from
            // the current value, so rapid presses chain smoothly.
            scope.launch { anim[i].animateTo(target, tween(190, easing = LinearEasing)) }
        }
    }
    Canvas(
        Modifier
            .fillMaxSize()
            .semantics {
                contentDescription = "Cable puzzle, $n by $n: power the cores and route cable to every endpoint"
            }
            .focusRequester(focus)
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // The selection is a row-major index. Moves at an edge do nothing but still return
                // true, so the key event is consumed instead of leaving the board.
                when (e.key) {
                    Key.DirectionLeft -> { if (sel.intValue % n > 0) sel.intValue--; true }
                    Key.DirectionRight -> { if (sel.intValue % n < n - 1) sel.intValue++; true }
                    Key.DirectionUp -> { if (sel.intValue / n > 0) sel.intValue -= n; true }
                    Key.DirectionDown -> { if (sel.intValue / n < n - 1) sel.intValue += n; true }
                    // Shift reverses the turn direction, passing -1 instead of 1.
                    Key.Enter, Key.Spacebar -> { apply(sel.intValue, if (e.isShiftPressed) -1 else 1); true }
                    else -> false
                }
            }
            .pointerInput(n) {
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent()
                        // Only the first pointer change is read, and it is consumed so nothing
                        // beneath also handles it.
                        ev.changes.firstOrNull()?.let { ch ->
                            ch.consume()
                            when (ev.type) {
                                PointerEventType.Move -> hover.intValue =
                                    linkCellFromPx(ch.position.x, ch.position.y, size.width, size.height, n)
                                PointerEventType.Exit -> hover.intValue = -1
                                // A press grabs focus so the keyboard cursor ring appears on the
                                // board.
                                PointerEventType.Press -> {
                                    val i = linkCellFromPx(ch.position.x, ch.position.y, size.width, size.height, n)
                                    focus.requestFocus()
                                    // The secondary button turns the opposite way, matching Shift
                                    // on the keyboard.
                                    apply(i, if (ev.buttons.isSecondaryPressed) -1 else 1)
                                }
                            }
                        }
                    }
                }
            },
    ) {
        // True for every cell that is not active.
        val mask = BooleanArray(n * n) { !s.active[it] }
        drawIntoCanvas { canvas ->
            drawBoardTiles(canvas, s.rot, angles = anim, mask = mask,
                draw = { ic -> drawRot(ic, s.grid[ic.index], light) })
        }

        // The smaller side sets the cell size, so the grid stays square and anchored at the
        // top-left.
        val cell = size.minDimension / n
        // A cell of 100 px gives a 12 px inset and a 76 px tile, which is shared by the cover,
        // hover and wave layers.
        val inset = cell * 0.12f

        // Dark layer: only inactive cells get a covering tile. Active cells stay transparent, so
        // the wires read directly — no dark backing square behind a working connector.
        for (r in 0 until n) for (cl in 0 until n) {
            val i = r * n + cl
            if (!s.active[i]) drawRoundRect(
                LinkDark,
                topLeft = Offset(cl * cell + inset, r * cell + inset), // fillMaxSize origin == canvas
                size = Size(cell - 2 * inset, cell - 2 * inset),
                cornerRadius = CornerRadius(cell * 0.18f),
            )
        }

        // Pointer hover highlight.
        val hv = hover.intValue
        // The range check skips -1, which is set on pointer exit.
        if (hv in 0 until n * n) drawRoundRect(
            light.copy(alpha = 0.18f),
            topLeft = Offset((hv % n) * cell + inset, (hv / n) * cell + inset),
            size = Size(cell - 2 * inset, cell - 2 * inset),
            cornerRadius = CornerRadius(cell * 0.18f),
        )

        // Win-state wave: a ring front expanding outward from the powered core; each tile flashes
        // brighter as the wave crosses it, in order of its depth.
        if (s.done && win.value < 1f) {
            val maxD = maxDepth
            if (maxD > 0) {
                // The front is measured in depth steps. With win 0.5 and maxD 6 it sits at depth
                // 3.
                val waveR = win.value * maxD
                val band = 1.5f
                // The curve is a smoothstep of closeness to the front within 1.5 steps. For depth
                // 2 and front 3, e is 1 and t is 1/3, giving about 0.26 and an alpha near 0.12.
                fun bump(d: Double): Float {
                    val e = kotlin.math.abs(d - waveR)
                    if (e >= band) return 0f
                    val t01 = 1f - (e / band).toFloat()
                    return t01 * t01 * (3f - 2f * t01)
                }
                val ws = cell - 2 * inset
                for (r in 0 until n) for (cl in 0 until n) {
                    val i = r * n + cl
                    // Only braid cells with a reached depth can flash.
                    if (!s.braid[i] || a.depth[i] < 0) continue
                    val mag = bump(a.depth[i].toDouble())
                    if (mag <= 0f) continue
                    val tl = Offset(cl * cell + inset, r * cell + inset)
                    drawRoundRect(
                        light.copy(alpha = 0.45f * mag),
                        topLeft = tl, size = Size(ws, ws),
                        cornerRadius = CornerRadius(cell * 0.18f),
                    )
                }
            }
        }

        // Keyboard cursor: a ring on the selected cell.
        if (focused.value) {
            // The ring sits at a 6% inset with 88% size, and its stroke never drops below 3 px on
            // small boards.
            val sx = (sel.intValue % n) * cell
            val sy = (sel.intValue / n) * cell
            drawRoundRect(
                LinkAmberDeep,
                topLeft = Offset(sx + cell * 0.06f, sy + cell * 0.06f),
                size = Size(cell * 0.88f, cell * 0.88f),
                cornerRadius = CornerRadius(cell * 0.18f),
                style = Stroke(width = (cell * 0.08f).coerceAtLeast(3f)),
            )
        }
    }
}

/** Per-connector draw for a rotated cable cell. */
private fun DrawScope.drawRot(ic: IconCell, type: LinkType, light: Color) {
    // The shape is laid out on a 62-unit design square. The stroke is 4/62 of the cell and the
    // core radius is four strokes.
    val w = ic.cell * (4f / 62f)
    val core = w * 4f
    val plug = LinkCyanSoft.copy(alpha = 0.9f)
    when (type) {
        LinkType.CORE -> {
            val c = ic.pt(31f, 31f)
            // Two stroked rings at 1.5 and 1 times the core radius surround a filled centre at 0.6
            // times.
            drawCircle(plug, radius = core * 1.5f, center = c, style = Stroke(width = w))
            drawCircle(plug, radius = core, center = c, style = Stroke(width = w))
            drawCircle(plug, radius = core * 0.6f, center = c)
        }
        LinkType.END -> { // rounded plug jack + faint core aura — brighter when its core is lit
            val c = ic.pt(31f, 34f)
            // The aura is more than twice as opaque on an active cell (0.32 against 0.14).
            val o = if (ic.active) 0.32f else 0.14f
            drawCircle(plug.copy(alpha = o), radius = core * 1.8f, center = c)
            drawRoundRect(plug, ic.pt(16f, 14f), ic.size(28f, 26f), CornerRadius(ic.cell * 0.14f))
            // Darker windows cut into the filled jack body give it its socket look.
            drawRoundRect(LinkDark, ic.pt(23f, 25f), ic.size(14f, 11f), CornerRadius(ic.cell * 0.06f))
            drawRoundRect(plug, ic.pt(28f, 18f), ic.size(6f, 11f), CornerRadius(ic.cell * 0.04f))
        }
        LinkType.WIRE -> { // straight dotted route
            val c = ic.pt(31f, 31f)
            drawRoundRect(plug, ic.pt(29f, 4f), ic.size(4f, 58f), CornerRadius(ic.cell * 0.02f))
            // A solid thin bar with a dashed stroke over it forms the straight route.
            linkDraw(plug, w * 0.8f, c) { dashed(cable = w, gap = w * 1.8f) }
        }
        LinkType.ELBOW -> { // dotted L spine with a rounded corner
            // The path runs from the top edge down, then arcs into the centre.
            val sp = ic.strokePath { moveTo(31f, 4f); lineTo(31f, 20f); arcTo(11f, 20f, 31f, 31f); lineTo(31f, 31f) }
            sp.linkDraw(plug, w * 0.8f) { dashed(cable = w, gap = w * 1.8f) }
        }
        LinkType.TEE -> { // T junction: arms + top cap, centred branch dot
            val c = ic.pt(27f, 31f)
            drawRoundRect(plug, ic.pt(27f, 6f), ic.size(8f, 10f), CornerRadius(ic.cell * 0.03f))
            // A full horizontal bar with a branch from x 27 down to the bottom edge, so the branch
            // sits left of the cell centre.
            val sp = ic.strokePath { moveTo(4f, 31f); lineTo(50f, 31f); moveTo(27f, 31f); lineTo(27f, 58f) }
            sp.linkDraw(plug, w * 0.8f) { dashed(cable = w, gap = w * 1.8f) }
            drawCircle(plug, radius = w * 2.2f, center = c)
        }
    }
}
