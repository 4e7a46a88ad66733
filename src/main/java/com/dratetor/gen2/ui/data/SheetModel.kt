package com.dratetor.gen2.ui.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.text.Regex
import kotlin.text.RegexOption

/** How many blank rows a new sheet starts with. */
internal const val BLANK_ROWS = 100

/** The most rows one paste may carry. A larger paste is refused in full. */
internal const val PASTE_ROWS = 1000

/**
 * One sheet's worth of editable state. Cells start as the loaded values and change as the user
 * types or pastes; the loaded rows are kept, so a save can tell which rows actually changed.
 * Rows past the loaded ones are new; a save sends them when anything is in them. A sheet can
 * grow past what was loaded, which is how a paste longer than the sheet adds the rows it needs.
 */
class SheetModel(val data: SheetData, val update: Boolean) {
    /** The columns, as the model holds them. */
    val columns = data.columns

    /** How many rows were loaded; none for a new sheet. */
    val loadedCount: Int = if (update) data.rows.size else 0

    /** Each cell's current text. */
    private val cells: MutableList<MutableList<String>> =
        if (update)
            /**
             * Loaded rows are fitted to the column count: a short row is padded with empty cells
             * and a long one is cut, so every row holds exactly one cell per column.
             */
            data.rows.map { row -> MutableList(columns.size) { if (it < row.size) row[it] else "" } }.toMutableList()
        else
            MutableList(BLANK_ROWS) { blankRow() }

    /** How many rows the grid shows, never fewer than one. */
    var rowCount by mutableIntStateOf(cells.size.coerceAtLeast(1))
        /**
         * cells can hold more rows than this after set, which adds rows to cells only; rowsToSend
         * reads no further than this count.
         */
        private set

    /**
     * One counter per row, raised each time a paste rewrites that row, so anything drawn and
     * keyed by it starts again. Rows added later start at zero.
     */
    val versions = mutableStateListOf<Int>().apply { repeat(rowCount) { add(0) } }

    /** Where the grid moves focus next. */
    var focusTarget: SheetCell? by mutableStateOf(null)

    /** A blank row, one empty cell per column. */
    private fun blankRow() = MutableList(columns.size) { "" }

    /** Whether a loaded row is marked as skipped in the sheet's data. */
    fun skipped(row: Int) = row < loadedCount && data.skipped?.getOrNull(row) == true

    /** Whether a row keeps its key: every loaded row that was not skipped. */
    fun keyHeld(row: Int) = row < loadedCount && !skipped(row)

    /** Whether a cell takes input. A read-only column never does, and neither does a key cell on a keyed row. */
    fun editable(row: Int, column: Int): Boolean {
        // From here on, column is the column itself rather than its index.
        val column = columns.getOrNull(column) ?: return false
        return !column.readOnly && (!keyHeld(row) || !column.key)
    }

    /** The current text of a cell. Out of range cells read as empty, so the grid never throws on them. */
    fun value(row: Int, column: Int) = cells.getOrNull(row)?.getOrNull(column) ?: ""

    /** Sets a cell, adding blank rows as needed to reach it, and marks the sheet edited. */
    fun set(row: Int, column: Int, value: String) {
        // Only rows are added; column must already lie within the columns.
        ensureRows(row + 1)
        cells[row][column] = value
        edited = true
    }

    /** Appends blank rows until the sheet holds at least [count]. */
    private fun ensureRows(count: Int) {
        while (cells.size < count) cells.add(blankRow())
    }

    /** Appends a blank row and moves focus to its first editable cell, where somebody about to fill one expects to be. */
    fun addRow() {
        // cells may already reach past rowCount after set, so this adds a row only where none
        // exists yet.
        ensureRows(rowCount + 1)
        versions.add(0)
        rowCount += 1
        // With no editable column, focus still goes to the first cell of the new row.
        val column = columns.indices.firstOrNull { editable(rowCount - 1, it) } ?: 0
        focusTarget = SheetCell(rowCount - 1, column)
    }

    /**
     * Moves from a cell to the next editable one, a tab forward and a tab back with a `-1`,
     * skipping read-only and key cells. Past the last column it carries on to the first cell
     * below, and past that adds a row to fill; tab back from the first cell of a row comes to
     * the last one above.
     */
    fun move(row: Int, column: Int, step: Int) {
        var row = row
        var column = column
        while (true) {
            column += step
            if (column >= columns.size) {
                column = 0
                row += 1
            } else if (column < 0) {
                column = columns.size - 1
                row -= 1
            }
            // Tabbing back from the first cell of row 0 leaves focus where it is.
            if (row < 0) return
            // A tab past the last row adds one to fill, as past the last column did; when no
            // column of a new row would take input, nothing is added.
            if (row >= rowCount) {
                // Int.MAX_VALUE lies past every loaded row, so this asks whether a new, unkeyed
                // row would have any cell taking input.
                if ((0 until columns.size).none { editable(Int.MAX_VALUE, it) }) return
                // addRow sets focus itself, so the loop stops here.
                addRow()
                return
            }
            if (editable(row, column)) {
                focusTarget = SheetCell(row, column)
                return
            }
        }
    }

    /**
     * Moves to the cell directly above (`-1`) or below (`+1`), skipping cells that take no
     * input. With nothing editable in that direction, focus stays where it is.
     */
    fun moveVertically(row: Int, column: Int, step: Int) {
        var row = row + step
        while (row >= 0 && row < rowCount) {
            if (editable(row, column)) {
                focusTarget = SheetCell(row, column)
                return
            }
            row += step
        }
    }

    /**
     * Pastes tab-separated rows in at a cell. Those land in the columns that take input; past
     * the right edge they are ignored rather than wrapped to the next row, so a pasted table
     * never lands split. A first row whose every non-blank cell names a column of the sheet is
     * taken as a header row, and it names the columns the rows land under; without it the rows
     * land from the pasted-at column rightwards.
     *
     * A paste needing more rows than the sheet holds adds them. A paste of more than
     * [PASTE_ROWS] rows lands nothing and the reason comes back.
     *
     * @return `null` when the paste landed, or the reason it was refused.
     */
    fun paste(row: Int, column: Int, text: String): String? {
        val all = parseClipboard(text)
        // Each column answers to its header; a read-only one also answers to its header
        // without a trailing "(Ignored)". Where two columns share a name, the later one wins.
        val byHeader = HashMap<String, Int>()
        columns.forEachIndexed { index, col ->
            byHeader[headerKey(col.header)] = index
            if (col.readOnly)
                // For example, "Name (Ignored)" also answers to "Name"; the match ignores case and
                // drops the whitespace before it.
                byHeader[headerKey(Regex("\\s*\\(Ignored\\)$", RegexOption.IGNORE_CASE).replace(col.header, ""))] = index
        }
        // An empty paste gives no header, so landing stays empty and nothing is taken as headings.
        val header = all.firstOrNull().orEmpty()
        val landing: List<Int?> =
            if (header.any { it.isNotBlank() } &&
                header.all { it.isBlank() || byHeader.containsKey(headerKey(it)) }
            ) header.map { name ->
                if (name.isBlank()) null
                else byHeader[headerKey(name)]
            } else emptyList()
        val rows = if (landing.isEmpty()) all else all.drop(1)
        // The limit counts rows after any header is dropped, so 1,000 rows under a header line
        // still land.
        if (rows.size > PASTE_ROWS)
            return "That paste holds ${grouped(rows.size)} rows, and a sheet takes at most " +
                "${grouped(PASTE_ROWS)} at once. For more, save them as a CSV and upload it: " +
                "More → Import → Upload CSV…."
        // A paste with no rows changes nothing and leaves the sheet unedited.
        if (rows.isEmpty()) return null
        // A paste needing more rows than the sheet holds grows it to fit, so one paste is one
        // action whatever it is pasted over.
        val needed = row + rows.size
        ensureRows(needed)
        rows.forEachIndexed { dy, rowText ->
            val target = row + dy
            rowText.forEachIndexed { dx, value ->
                // With a header row each value goes under the column its heading names, and a
                // blank heading sends it nowhere; without one, values run rightwards.
                val x = if (landing.isNotEmpty()) landing.getOrNull(dx) else column + dx
                // Cells past the last column or taking no input are skipped without costing
                // the rest of the row its values.
                if (x != null && x < columns.size && editable(target, x))
                    // ensureRows above means every target row exists here.
                    cells[target][x] = value
            }
        }
        edited = true
        // Each row the paste touched gets a new version, so anything drawn for it restarts;
        // rows added for the paste start at zero.
        while (versions.size < needed) versions.add(0)
        // For example, 3 rows pasted at row 98 of 100 give needed = 101: one row is appended, and
        // rows 98 to 100 each move up one version, so the new row ends at 1.
        for (target in row until minOf(needed, versions.size)) versions[target] += 1
        // rowCount only grows here; a short paste never shrinks the grid.
        if (needed > rowCount) rowCount = needed
        return null
    }

    /**
     * The rows a save sends, each as a copy: loaded rows that changed, every skipped loaded
     * row whatever it holds, and new rows with text in a column that takes input.
     */
    fun rowsToSend(): List<List<String>> {
        val sent = mutableListOf<List<String>>()
        for (row in 0 until minOf(rowCount, cells.size)) {
            val now = cells[row]
            if (row >= loadedCount) {
                // Only a row that got something, in a column it may write, is sent.
                if (now.indices.any { !columns[it].readOnly && now[it].isNotBlank() }) sent.add(now.toList())
                continue
            }
            // A loaded row may be shorter than the columns; its missing cells compare as empty, so
            // padding alone never counts as a change.
            val before = data.rows[row]
            // Skipped rows are sent even when nothing in them changed.
            if (skipped(row) || (now.indices.any { now[it] != before.getOrElse(it) { "" } }))
                sent.add(now.toList())
        }
        return sent
    }

    /** Whether anything was set or pasted since loading. */
    var edited: Boolean = false
        private set

    /**
     * Puts the sheet back as it was loaded: loaded rows to their loaded text, a new sheet to its
     * blank rows, every row redrawn from the start, and nothing edited.
     */
    fun resetAll() {
        cells.clear()
        if (update) cells.addAll(data.rows.map { row -> MutableList(columns.size) { if (it < row.size) row[it] else "" } })
        else repeat(BLANK_ROWS) { cells.add(blankRow()) }
        rowCount = cells.size.coerceAtLeast(1)
        // Raising every version restarts the drawn cells, so none keeps text typed before the reset.
        val raised = List(rowCount) { (versions.getOrNull(it) ?: 0) + 1 }
        versions.clear()
        versions.addAll(raised)
        focusTarget = null
        edited = false
    }

    /** The column headers, in order. */
    fun getHeaders(): List<String> = columns.map { it.header }

    /** The width of a column, fitted to its header and its loaded values, between 8 and 40 characters. */
    fun width(column: Int): Int {
        // For example, header "Name" gives 7, and a 10-character loaded value gives 12. Only
        // loaded values count, not edits.
        val start = columns[column].header.length + 3
        return data.rows.fold(start) { widest, row -> maxOf(widest, row.getOrElse(column) { "" }.length + 2) }.coerceIn(8, 40)
    }
}

/** What a text field grew by, read off where the two agree at either end. */
internal fun inserted(before: String, after: String): String {
    var start = 0
    // For example, "abc" to "abXc" shares 2 characters at the front and 1 at the end, giving "X".
    // A deletion gives "".
    while (start < before.length && start < after.length && before[start] == after[start]) start++
    var end = 0
    // The end match stops at the shared front, so "aa" to "aaa" gives "a" rather than overlapping
    // the two matches.
    while (end < before.length - start && end < after.length - start &&
        before[before.length - 1 - end] == after[after.length - 1 - end]
    ) end++
    return after.substring(start, after.length - end)
}
