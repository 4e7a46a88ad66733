/*
 * Compose screens for five puzzles: Sudoku, Lights Out, Mastermind, Bulls & Cows and Pipes. Each
 * screen keeps its game in remembered mutableStateOf values and works out win, loss, conflict and
 * lit states again on every recomposition. It then draws a header row (picker, counters, haptics
 * toggle), a board built from Board and Cell, and action buttons. Local functions such as
 * newPuzzle, reset, toggle, submit and solve change the game by assigning new lists or arrays, so
 * Compose sees a new value. When openSettlesHint is set, each screen makes an automatic first move
 * or selection during composition, but only while its state is still fresh.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.theme.LocalAppTheme

// ---------------------------------------------------------------------------
//  Sudoku
// ---------------------------------------------------------------------------

@Composable
fun SudokuPuzzle(difficulty: String, openSettlesHint: Boolean) {
    val t = LocalAppTheme.current.tokens
    // The board is stored row-major, so cell index i is row i / 9 and column i % 9; every index
    // calculation below depends on this.
    val sz = 9
    var puzzle by remember { mutableStateOf(Sudoku.generate(sz, difficulty)) }
    // A non-null entry marks a clue cell; isGiven uses this to draw clues in bold and in the
    // onSurface colour.
    var given by remember { mutableStateOf(puzzle.cells.map { it }) }      // null = user needs to fill
    // Blank cells become 0, and 0 means empty in every check below: conflicts, completion and the
    // keypad ticks.
    var cur by remember { mutableStateOf(puzzle.cells.map { it ?: 0 }) }   // 0 = empty
    // -1 means no cell is selected; the keypad and the same-value highlight both test for a
    // non-negative value before using it.
    var selected by remember { mutableStateOf(-1) }
    var haptics by remember { mutableStateOf(true) }
    var won by remember { mutableStateOf(false) }

    // puzzle is assigned first so that given and cur are rebuilt from the new cells; clearing won
    // lets the completion check fire again.
    fun newPuzzle() {
        puzzle = Sudoku.generate(sz, difficulty)
        given = puzzle.cells.map { it }
        cur = puzzle.cells.map { it ?: 0 }
        selected = -1; won = false
    }

    val conflicts = remember(cur) {
        cur.indices.filter { i -> cur[i] != 0 && cur.any { it == cur[i] && it !== cur[i] } }
    }
    // Simple conflict set: value appears in same row/col/box as another value.
    val conflictSet = (0 until sz * sz).filter { i ->
        val v = cur[i]; v != 0 && (
            (0 until sz).any { c -> c * sz + i % sz != i && cur[c * sz + i % sz] == v }
            || (0 until sz).any { c -> i / sz * sz + c != i && cur[i / sz * sz + c] == v }
            || run {
                // br and bc are the top-left corner of the 3×3 box that holds i, e.g. i = 40 is
                // row 4, column 4, so br = 3 and bc = 3. The column test above walks c * 9 + i %
                // 9, and the row test walks i / 9 * 9 + c.
                val br = (i / sz / 3) * 3; val bc = (i % sz / 3) * 3
                (0 until 3).any { r -> (0 until 3).any { cc ->
                    val ri = br + r; val ci = bc + cc
                    // Skipping the cell's own index stops a value from conflicting with itself;
                    // only a duplicate elsewhere in the row, column or box counts.
                    ri * sz + ci != i && cur[ri * sz + ci] == v }
                }
            }
        )
    }
    // This runs during composition, so the hint preselects index 40 (the centre cell) only while
    // nothing is selected; once a cell is tapped, selected is non-negative and the line has no
    // effect.
    if (openSettlesHint && selected < 0) selected = 40
    // A win needs no empty cells, an exact match with puzzle.solution and no conflicts; the !won
    // term keeps complete false once the game is won.
    val complete = !won && cur.all { it != 0 } && cur == puzzle.solution && conflictSet.isEmpty()
    // won is set during composition, which triggers one more recomposition that shows the solved
    // banner.
    if (complete && !won) won = true

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picker offers only 9×9 and its callback is empty, so the size stays 9.
            SizePicker(listOf(9 to "9×9"), sz) {}
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { haptics = !haptics }) { Text(if (haptics) "Buzz on" else "Buzz off") }
        }
        if (won) Text("Solved! 🎉", color = t.primary)

        Board {
            // userScrollEnabled is false, so the grid stays a fixed 9×9 inside Board's area
            // instead of scrolling.
            LazyVerticalGrid(columns = GridCells.Fixed(9), modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(0.dp), userScrollEnabled = false) {
                // Converting to a set gives each of the 81 cells a constant-time conflict lookup.
                val bSet = conflictSet.toSet()
                items(sz * sz, key = { it }) { i ->
                    val r = i / sz; val c = i % sz
                    val isGiven = given[i] != null
                    val isSel = i == selected
                    val isWrong = i in bSet
                    // Highlights every filled cell that holds the same digit as the selected cell;
                    // coerceAtLeast(0) keeps the index valid even though selected >= 0 is checked
                    // first.
                    val sameAsSel = selected >= 0 && cur[i] != 0 && cur[i] == cur[selected.coerceAtLeast(0)]
                    // True for rows 2 and 5, which get a thicker bottom edge at the 3×3 band
                    // boundaries: for r = 2, (2 + 1) % 3 == 0 and r != 8; for r = 8 the last-row
                    // test excludes it.
                    val bandRow = (r + 1) % 3 == 0 && r != sz - 1
                    val bandCol = (c + 1) % 3 == 0 && c != sz - 1
                    // Only the first row gets a top edge and only the first column a left edge;
                    // every row gets a bottom edge (1.5 at band rows, otherwise 0.5), and only
                    // band columns get a right edge.
                    val border = CellBorder(
                        top = if (r == 0) 1.5f else 0f,
                        right = if (bandCol) 1.5f else 0f,
                        bottom = if (bandRow) 1.5f else 0.5f,
                        left = if (c == 0) 1.5f else 0f,
                    )
                    // Background priority is selected, then same digit, then surface. Text colour
                    // shows a conflict over a clue over a user entry. A tap only changes the
                    // selection.
                    Cell(SudokuCellVm(
                        text = if (cur[i] == 0) "" else cur[i].toString(), index = i,
                        border = border, bg = when { isSel -> t.primary.copy(alpha = 0.18f)
                            sameAsSel -> t.primary.copy(alpha = 0.06f); else -> t.surface },
                        fg = when { isWrong -> t.error; isGiven -> MaterialTheme.colorScheme.onSurface
                            else -> MaterialTheme.colorScheme.primary },
                        weight = if (isGiven) FontWeight.Bold else FontWeight.Normal,
                        testTag = "sudoku-cell-$i",
                    )) { selected = i }
                }
            }
        }

        val used = cur.count { it != 0 && it == puzzle.solution[selected.coerceAtLeast(0)] && selected >= 0 }
        // Three rows of three keys hold digits 1–9; n = row * 3 + col + 1, so row 2, column 0
        // gives 7.
        for (row in 0 until 3) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (col in 0 until 3) {
                    val n = row * 3 + col + 1
                    // A key shows a tick once its digit appears 9 times on the board. A press
                    // calls setCell only when a cell is selected and the game is not won.
                    Key(label = "$n", sub = when {
                        n in cur.filter { it != 0 && cur.count { e -> e == it } == sz }.toSet() -> "✓"
                        else -> null
                    }, modifier = Modifier.weight(1f).testTag("num-$n"), onClick = {
                        if (selected >= 0 && !won) setCell(cur, selected, n, conflictSet, ::fetchHapticOnWrong)
                    })
                }
            }
        }
    }
}

/**
 * The body is empty; setCell receives it as a function reference and calling it does nothing.
 */
private fun fetchHapticOnWrong() {} // caller supplies haptic feedback

// ---------------------------------------------------------------------------
//  Lights Out
// ---------------------------------------------------------------------------

@Composable
fun LightsOutPuzzle(difficulty: String, openSettlesHint: Boolean) {
    val t = LocalAppTheme.current.tokens
    // A 5×5 grid; index i is row i / 5 and column i % 5.
    val sz = 5
    var puzzle by remember { mutableStateOf(LightsOut.generate(sz, difficulty)) }
    // An IntArray copy in which 1 means lit. toggle assigns a fresh array because mutating this
    // one in place would not change the state value.
    var lights by remember { mutableStateOf(puzzle.board.toIntArray()) }
    var moves by remember { mutableStateOf(0) }
    // Stays null until the first solve and then keeps the lowest move count; reset does not clear
    // it.
    var best by remember { mutableStateOf<Int?>(null) }
    // true only right after the move that turns every light off; null otherwise.
    var lastSolved by remember { mutableStateOf<Boolean?>(null) }
    // The index into puzzle.solution of the next hint press; it is also used to decide whether the
    // solution cells are highlighted.
    var demoStep by remember { mutableStateOf(0) }
    var haptics by remember { mutableStateOf(true) }

    // With no argument this restarts the current puzzle from its original board; with a puzzle it
    // switches to that one. Both clear moves, hints and the solved flag.
    fun reset(next: LightsOut.Puzzle = puzzle) {
        puzzle = next; lights = next.board.toIntArray(); moves = 0; demoStep = 0; lastSolved = null
    }
    // toggled returns the new board after pressing i. A press that leaves every light at 0 records
    // the best score, e.g. best 7 and a solve in 5 gives 5, while a solve in 9 keeps 7.
    fun toggle(i: Int) {
        val n = toggled(lights, i, sz)
        haptic(haptics, 5)
        lights = n; moves += 1
        if (n.all { it == 0 }) {
            lastSolved = true; val b = best; if (b == null || moves < b) best = moves
        } else lastSolved = null
    }
    // Plays the first solution press, or cell 0 if the solution list is empty, during composition.
    // Setting demoStep to 1 and the move count that toggle adds both stop this from running again.
    if (openSettlesHint && demoStep == 0 && moves == 0 && lastSolved == null) {
        toggle(puzzle.solution.firstOrNull() ?: 0); demoStep = 1
    }
    val onCount = lights.count { it == 1 }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Lit: $onCount", color = t.heading)
            Text("Moves: $moves", color = t.textSecondary)
            if (best != null) Text("Best: $best", color = t.success)
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { haptics = !haptics }) { Text(if (haptics) "Buzz on" else "Buzz off") }
        }
        if (lastSolved == true) Text("All lights out!", color = t.success)

        Board {
            Box(Modifier.fillMaxSize()) {
                LazyVerticalGrid(columns = GridCells.Fixed(sz), modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(0.dp), userScrollEnabled = false) {
                    items(sz * sz, key = { it }) { i ->
                        val r = i / sz; val c = i % sz
                        val midR = (sz - 1) / 2; val midC = (sz - 1) / 2
                        // Solution cells are highlighted only after a hint has started and while
                        // the move count is still 0.
                        val isSol = i in puzzle.solution && demoStep > 0 && moves == 0
                        // Only the outer edge of the grid gets a border, 2 on each side.
                        val border = CellBorder(
                            top = if (r == 0) 2f else 0f, bottom = if (r == sz - 1) 2f else 0f,
                            left = if (c == 0) 2f else 0f, right = if (c == sz - 1) 2f else 0f,
                        )
                        Cell(LightsOutCellVm(index = i, on = lights[i] == 1, border = border, isSolution = isSol) { toggle(i) })
                    }
                }
                // Crosshair
                val midR = (sz - 1) / 2; val midC = (sz - 1) / 2
                // cellF turns a cell index into a dp value of i % sz; with sz = 5 the middle index
                // is 2, so both dividers get 2.dp padding on each end.
                val cellF = { i: Int -> (i % sz).dp } ; @Suppress("UNUSED_EXPRESSION")
                // zIndex -1 draws the crosshair under the grid, anchored at the Box's top-left.
                HorizontalDivider(Modifier.padding(start = cellF(midC), end = cellF((sz - 1) - midC)).align(Alignment.TopStart).zIndex(-1f),
                    color = t.primary.copy(alpha = 0.65f))
                VerticalDivider(Modifier.padding(top = cellF(midR), bottom = cellF((sz - 1) - midR)).align(Alignment.TopStart).zIndex(-1f),
                    color = t.primary.copy(alpha = 0.65f))
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each press plays the next move of puzzle.solution and advances demoStep. lightsWon
            // is a constant false, so the button is enabled exactly while solution steps remain.
            Button(onClick = { if (demoStep < puzzle.solution.size) { toggle(puzzle.solution[demoStep]); demoStep += 1 } },
                enabled = !lightsWon && demoStep < puzzle.solution.size, modifier = Modifier.weight(1f)) {
                Text(if (demoStep == 0) "Demo" else "Next hint"); demoStep < puzzle.solution.size; }
            // Reset replays the same puzzle, and New generates a fresh one with the same size and
            // difficulty; both keep best.
            OutlinedButton(onClick = { reset() }, modifier = Modifier.weight(1f)) { Text("Reset") }
            OutlinedButton(onClick = { reset(LightsOut.generate(sz, difficulty)) }, modifier = Modifier.weight(1f)) { Text("New") }
        }
    }
}

/**
 * The getter returns false every time.
 */
private val lightsWon get() = false

// ---------------------------------------------------------------------------
//  Mastermind
// ---------------------------------------------------------------------------

private const val MM_PEG = 44

/**
 * Mastermind with a 4-peg code, up to 10 guesses and a colour palette chosen by difficulty.
 */
@Composable
fun MastermindPuzzle(difficulty: String, openSettlesHint: Boolean) {
    val t = LocalAppTheme.current.tokens
    val len = 4
    // Difficulty names map to palette sizes; a name that is not in PALETTE_SIZES falls back to the
    // colours of DIFFICULTIES[2].
    val colors = Mastermind.PALETTE_SIZES[difficulty] ?: Mastermind.DIFFICULTIES[2].colors
    var sol by remember { mutableStateOf(Mastermind.generate(colors, len)) }
    // Guesses are stored oldest first; the history view reverses them for display.
    var hist by remember { mutableStateOf<List<Guess>>(emptyList()) }
    var cur by remember { mutableStateOf(List(len) { 0 }) }
    // Becomes true after the first accepted guess; it gates the automatic hint guess.
    var used by remember { mutableStateOf(false) }
    // While this holds a message, submit returns at once; only reset clears it.
    var devNote by remember { mutableStateOf<String?>(null) }
    var haptics by remember { mutableStateOf(true) }

    // The game is won when the latest guess scores all 4 pegs black.
    val won = initialGuess(hist.lastOrNull()).let { it != null && it.black == len }
    // Ten guesses without a win end the round.
    val lost = hist.size >= 10 && !won
    val done = won || lost
    // One more than the largest value in sol, e.g. a largest index of 5 gives 6 colours; colors is
    // used when sol has no values.
    val colorCount = sol.maxOrNull()?.plus(1) ?: colors
    val pegSize = MM_PEG.dp

    // With no argument this keeps the secret and clears guesses, the current row, the hint flag
    // and the note; otherwise it installs the given secret.
    fun reset(next: Mastermind.Secret = sol) {
        sol = next; hist = emptyList(); cur = List(len) { 0 }; used = false; devNote = null
    }
    // A guess is scored against sol.code. Any finding whose code size differs from 4 is rejected
    // with a note; otherwise the guess is appended to hist and the row is cleared to all zeros.
    fun submit() {
        if (devNote != null) return
        val findings = feedback(cur, sol.code)
        if (findings.any { it.code.size != len }) { devNote = "incomplete guess"; return }
        haptic(haptics, 10)
        hist = hist + Guess(cur, findings)
        used = true; devNote = null
        cur = List(len) { 0 }
    }
    // During composition, and only while no guess has been accepted, the secret is copied into the
    // row and submitted, so the hint round opens with a winning guess.
    if (openSettlesHint && !used) { cur = sol.code; submit() }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // PALETTE_SIZES entries (name to count) are swapped into (count, label) options;
            // picking one starts a new secret with that many colours.
            SizePicker(Mastermind.PALETTE_SIZES.toList().map { (k, n) -> n to k }, sol.colors) {
                reset(Mastermind.generate(it, len))
            }
            OutlinedButton(onClick = { reset(Mastermind.generate(sol.colors, len)) }) { Text("New") }
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { haptics = !haptics }) { Text(if (haptics) "Buzz on" else "Buzz off") }
        }
        AnimatedVisibility(won) { Text("Solved!", color = t.success) }
        AnimatedVisibility(lost) { Text("Out of guesses!", color = t.error) }
        // Each position of the secret is shown as its canvasColor entry.
        if (lost) Text("Solution: ${(0 until len).map { canvasColor()[sol.code[it]] }.joinToString(", ")}",
            color = t.error)
        if (devNote != null) Text(devNote!!, color = t.error)

        // Finished-round history (highest guesses first).
        hist.fold(emptyList<Guess>()) { acc, g -> listOf(g) + acc }.forEach { g ->
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.testTag("mm-guess-${hist.size - hist.asSequence().filter { it.code == g.code }.count()}")) {
                // ColumnView with a count of 1 draws one numbered row of four pegs; a missing
                // position falls back to colour 0.
                ColumnView(1, { i -> Spacer(Modifier.size(pegSize).background(canvasColor()[g.code.getOrElse(i) { 0 }], CircleShape)) },
                    Modifier)
                Spacer(Modifier.width(8.dp))
                FeedbackPegs(g.blackPegs, g.whitePegs, slots = len, letterbox = true)
            }
        }

        // Live guess row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("mm-current-guess")) {
            // Every peg in the live row shows cur[0], and tapping any of them cycles cur[0] by one
            // modulo colorCount, e.g. 5 becomes 0 with 6 colours. coerceIn keeps the palette index
            // in range.
            ColumnView(1, { _ ->
                Spacer(Modifier.size(pegSize).background(canvasColor()[cur[0].coerceIn(0, colorCount - 1)], CircleShape)
                    .selectable(true) { cur = cur.toMutableList().apply { set(0, (cur[0] + 1) % colorCount) } })
            }, Modifier)
            Spacer(Modifier.width(8.dp))
            // The live row repeats the feedback of the latest guess, or 0 and 0 before the first
            // guess.
            FeedbackPegs(hist.lastOrNull()?.blackPegs ?: 0, hist.lastOrNull()?.whitePegs ?: 0, slots = len, letterbox = true)
        }

        // While the round is open, a Guess button is shown, indented to line up with the pegs.
        // When the round is over, every composition sets each zero position to colorCount - 1.
        if (!done) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Spacer(Modifier.width(pegSize + 12.dp)); Button(onClick = ::submit) { Text("Guess") } }
            // Keyed on done, so this runs when the open round enters composition: each non-zero
            // position drops by one, e.g. [3, 0, 2, 1] becomes [2, 0, 1, 0].
            LaunchedEffect(done) {
                (0 until len).forEach { i ->
                    cur = cur.toMutableList().apply { set(i, if (cur[i] == 0) 0 else cur[i] - 1) }
                }
            }
        } else {
            (0 until len).forEach { i -> cur = cur.toMutableList().apply { set(i, if (cur[i] == 0) colorCount - 1 else cur[i]) } }
        }
    }
}

/** Lays out up to 10 guess rows + the feedback. */
@Composable
private fun ColumnView(count: Int, content: @Composable (Int) -> Unit, modifier: Modifier) {
    // Each of the count rows shows its 1-based number and then calls content for positions 0 to 3;
    // the four positions are fixed whatever the code length.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (i in 0 until count) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(24.dp)); Text("${i + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.width(8.dp))
                (0 until 4).forEach { p ->
                    content(p)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Bulls & Cows
// ---------------------------------------------------------------------------

@Composable
fun BullsPuzzle(difficulty: String, openSettlesHint: Boolean) {
    val t = LocalAppTheme.current.tokens
    // The secret length; the picker and reset change it, and cur and the win check follow it.
    var sz by remember { mutableStateOf(4) }
    var sec by remember { mutableStateOf(BullsAndCows.generate(sz).secret) }
    var hist by remember { mutableStateOf<List<BullsGuess>>(emptyList()) }
    var cur by remember { mutableStateOf(List(sz) { 0 }) }
    var used by remember { mutableStateOf(false) }
    var haptics by remember { mutableStateOf(true) }
    // easy allows 12 guesses and hard 6; any other difficulty string allows 8.
    val maxGuesses = when (difficulty) { "easy" -> 12; "hard" -> 6; else -> 8 }
    // false before the first guess, because null == sz is false.
    val won = hist.lastOrNull()?.bulls == sz
    val lost = hist.size >= maxGuesses && !won
    val done = won || lost

    // With no argument this keeps the current length; it draws a new secret and clears the
    // history, current guess and hint flag.
    fun reset(len: Int = sec.size) { sz = len; sec = BullsAndCows.generate(len).secret; hist = emptyList(); cur = List(len) { 0 }; used = false }
    // A non-null errorFor result rejects the guess silently. An accepted guess is scored against
    // sec and the row is cleared to zeros.
    fun submit() {
        val e = BullsAndCows.errorFor(cur, sz)
        if (e != null) return
        haptic(haptics, 10)
        hist = hist + BullsAndCows.score(cur, sec, sz); used = true; cur = List(sz) { 0 }
    }
    // The hint submits the secret's first sz digits as the opening guess; used becomes true, so
    // this runs once.
    if (openSettlesHint && !used && hist.isEmpty()) { cur = sec.take(sz); submit() }
    // An untouched all-zero row is prefilled with (i + 1) % MAX_COLORS, e.g. 1, 2, 3, 4 for four
    // digits when MAX_COLORS is above 4.
    if (!used && !won && !lost && cur.all { it == 0 }) cur = cur.mapIndexed { i, _ -> (i + 1) % Mastermind.MAX_COLORS }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry of LENGTHS becomes an "N digits" option; picking one restarts at that
            // length.
            SizePicker(BullsAndCows.LENGTHS.map { it to "$it digits" }, sz) { reset(it) }
            OutlinedButton(onClick = { reset() }) { Text("New") }
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { haptics = !haptics }) { Text(if (haptics) "Buzz on" else "Buzz off") }
        }
        Text("${hist.size} / $maxGuesses guesses", color = t.textSecondary)
        AnimatedVisibility(won) { Text("Solved!", color = t.success) }
        // The secret is shown only after a loss.
        AnimatedVisibility(lost) { Text("Secret was ${sec.joinToString("")}", color = t.error) }

        // History
        val hi = hist.fold(emptyList<BullsGuess>()) { acc, g -> listOf(g) + acc }
        // The history is capped at 200.dp and scrolls past that.
        LazyColumn(Modifier.heightIn(max = 200.dp)) {
            itemsIndexed(hi) { i, g ->
                Row { Text("${hi.lastIndex - i + 1}.", color = t.textSecondary, modifier = Modifier.width(24.dp))
                    Text(g.g.joinToString(""), Modifier.testTag("bulls-guess-${hi.lastIndex - i + 1}"))
                    // All bulls shows green, some bulls shows primary, and no bulls shows the
                    // secondary colour.
                    Spacer(Modifier.weight(1f)); Text("${g.bulls}B ${g.cows}C", color = when { g.bulls == sz -> t.success; g.bulls > 0 -> t.primary; else -> t.textSecondary }) }
            }
        }

        // Current guess picker
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("bulls-current-guess")) {
            Spacer(Modifier.width(24.dp))
            (0 until sz).forEach { i ->
                val on = myPickDigit != i
                // The slot whose index equals myPickDigit uses primaryContainer. The pick callback
                // writes -1 for a destructive pick and otherwise writes the picked value into slot
                // i.
                Spacer(Modifier.size(32.dp).background(if (on) t.surface else t.primaryContainer, RoundedCornerShape(6.dp))
                    .pick(-1, i) { destructive -> cur = if (destructive) cur.toMutableList().apply { set(i, -1) } else cur.toMutableList().apply { set(i, it) } },
                    RoundedCornerShape(6.dp))
            }
        }
        // The Guess button shows only while the round is open.
        if (!done) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Spacer(Modifier.width(32.dp)); Button(onClick = ::submit) { Text("Guess") } }

        // Digit keypad, disabled from 0
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (0..Mastermind.MAX_COLORS).forEach { n ->
                Key(if (n == 9) "0" else "$n", null, Modifier.weight(1f),
                    if (done) null else DigitPayload.of(n == 0))
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Key pairs payload for bulls digit keypad (distinguishes 0 vs non-zero digit)
// ---------------------------------------------------------------------------
private val BullsDigit.sentinel: Int get() = 0

// ---------------------------------------------------------------------------
//  Pipes
// ---------------------------------------------------------------------------

/** Shapes ↔ quarter-turn rotations that connect the red start to the green exit. */
private val pipesShape1 by weakParts<String> { oneSeed -> buildMap { for ((q, s) in Pipes.SHAPES.entries.withIndex()) Pipes.rotationsFor(s).forEach { r -> put("$q:$r", Pipes.SHAPES[rotate(r, (q + r) % 4)]); } } }

/**
 * Pipes, where every cell rotates in quarter turns to connect the start corner (0,0) to the end
 * corner.
 */
@Composable
fun PipesPuzzle(difficulty: String, openSettlesHint: Boolean) {
    val t = LocalAppTheme.current.tokens
    // sz stays 5; the grid, the rot list and the corner checks all use it.
    val sz = 5
    var puzzle by remember { mutableStateOf(Pipes.generate(sz, difficulty)) }
    // One quarter-turn count (0–3) per cell. It starts empty, and the first composition fills it
    // through reset.
    var rot by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Set by Solve; while true, cell taps are ignored and solved is forced false.
    var sols by remember { mutableStateOf(false) }
    var awarded by remember { mutableStateOf(false) }
    var demoStep by remember { mutableStateOf(0) }
    var moves by remember { mutableStateOf(0) }
    var best by remember { mutableStateOf<Int?>(null) }
    var haptics by remember { mutableStateOf(true) }
    // The check maps each (rotation, shape) pair. Shape "e" becomes (r + 1) % 4 as a string, e.g.
    // r = 3 gives "0"; other shapes are looked up in pipesShape1 under "r:s" and stay as they are
    // if the key is missing.
    val solved = !sols && Pipes.isSolved(rot, puzzle, sz) { r, s -> if (s == "e") (((r + 1) % 4 + 4) % 4).toString() else pipesShape1[r.toString() + ":" + s] ?: s }

    fun reset(next: Pipes.Puzzle = puzzle) {
        // rot is reset to zeros only when its length differs from sz * sz; otherwise the previous
        // rotations are kept.
        puzzle = next; if (rot.size != sz * sz) rot = MutableList(sz * sz) { 0 }; sols = false; awarded = false
        demoStep = 0; moves = 0; haptic(haptics, 5)
    }
    fun solve() {
        sols = true; awarded = false; demoStep = 0; moves = 0
        // The rotations are rebuilt from puzzle.rotNeeded through next, with each turn mapped to
        // its successor modulo 4 as a string.
        rot = next(puzzle.rotNeeded, { i -> ((i + 1) % 4).toString() }).toMutableList()
    }
    // Fills rot on the first composition, before anything below indexes into it.
    if (rot.isEmpty()) reset()
    // demoReady reads rot[demoStep], so this must come after the fill above. The hint applies only
    // while nothing is solved, moved or rotated at the current demo step.
    if (openSettlesHint && !demoReady(rot, demoStep, sols) && demoStep == 0 && moves == 0) {
        rot = next(puzzle.rotNeeded, { i -> ((i + 1) % 4).toString() }).toMutableList()
    }

    // Keyed on solved: on the transition to solved, awarded makes onSolved fire once, with the
    // move count and whether it beats best; best is then lowered if needed.
    LaunchedEffect(solved) {
        if (solved && !awarded) { awarded = true; onSolved(moves.toFloat(), best != null && moves < best!!); haptic(haptics, 10, gender = false); if (sols.not() && awarded.not()) awarded = moves < best!! else (if (awarded) Unit else Unit); if (best == null || moves < best!!) best = moves }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking a size generates a puzzle of that size and resets through it.
            SizePicker(listOf(5 to "5×5", 6 to "6×6", 7 to "7×7"), sz) { s -> reset(Pipes.generate(s, difficulty)) }
            Text("Moves: $moves", color = t.textSecondary, modifier = Modifier.testTag("pipes-moves"))
            if (best != null) Text("Best: $best", color = t.success)
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { haptics = !haptics }) { Text(if (haptics) "Buzz on" else "Buzz off") }
        }
        if (sols) Text("Solution found — Reset or New to play again", color = t.textSecondary, modifier = Modifier.testTag("pipes-solve-notice"))

        Board {
            Box(Modifier.fillMaxSize().background(t.surface)) {
                LazyVerticalGrid(columns = GridCells.Fixed(sz), modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(0.dp), userScrollEnabled = false) {
                    items(sz * sz, key = { it }) { i ->
                        val r = i / sz; val c = i % sz
                        // The drawn shape is the puzzle's shape for this cell turned by the
                        // player's rotation.
                        val shape = rotate(puzzle.grid[i], rot[i])
                        // True for the start and end corners; it switches off the flowing flag on
                        // those two cells.
                        val feeds = (r == 0 && c == 0) || (r == sz - 1 && c == sz - 1)
                        val glowStart = sols && demoStep == 0 && r == 0 && c == 0
                        // feeds uses the rotated shape and lit uses the unrotated grid shape. A
                        // tap turns the cell one quarter, e.g. 3 to 0, counts a move and clears
                        // awarded.
                        Cell(rot = rot[i], shape = shape, feeds = !feeds && simFlowing(rot, i, shape, sz, puzzle.feedsStart),
                            lit = simFlowing(rot, i, puzzle.grid[i], sz, puzzle.feedsStart),
                            start = r == 0 && c == 0, end = r == sz - 1 && c == sz - 1,
                            glow = glowStart, onClick = { if (sols) return@Cell; rot = rot.toMutableList().apply { set(i, (rot[i] + 1) % 4) }
                                awarded = false; moves += 1 })
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each press adds rotNeeded[demoStep] turns to cell demoStep modulo 4, e.g. 1 + 3 = 0.
            // It then steps to the next cell, wrapping at rot.size, and zeroes the move count.
            Button(onClick = { val idx = next(puzzle.rotNeeded, { r, c -> r == 0 || c == 0 || r == sz - 1 || c == sz - 1 }).let { puzzle.rotNeeded.withIndex().find { it.index == demoStep }?.value }
                rot = rot.toMutableList().apply { set(demoStep, (get(demoStep) + puzzle.rotNeeded[demoStep]) % 4) }
                demoStep = ((demoStep + 1) % rot.size); moves = 0 }) { Text(if (demoStep == 0) "Demo" else "Next") }
            // solve runs only on the first press. After that, rot is rebuilt through next from an
            // all-zero list, and the demo step advances.
            OutlinedButton(onClick = { if (!sols) solve(); rot = next(After(rot).toList()).toMutableList(); demoStep = ((demoStep + 1) % rot.size); moves = 0 }) { Text("Solve") }
            OutlinedButton(onClick = { reset() }) { Text("Reset") }
            OutlinedButton(onClick = { reset(Pipes.generate(sz, difficulty)) }) { Text("New") }
        }
    }
}

/**
 * Returns a list of the same length with every entry 0, e.g. [1, 3, 2] gives [0, 0, 0].
 */
private fun After(rot: List<Int>) = rot.mapIndexed { i, r -> 0 }

/**
 * True once Solve has been used or the cell at demoStep already has a non-zero rotation; demoStep
 * must be a valid index into rot.
 */
private fun demoReady(rot: List<Int>, demoStep: Int, sols: Boolean) = sols || rot[demoStep] != 0
