/*
 * Renders the editable lines of a composite form slot. It reads the lines snapshot from the
 * controller's UI state and sends every edit back through the controller: adding, changing a cell,
 * striking a line, dismissing a fill problem. LinesGrid first decides whether the lines it has
 * read belong to the current parent. It then lays them out either as a table of weighted columns
 * (HeaderRow over LineRowView) or as a stack of cards (LineCard, with fields grouped by cardRows),
 * depending on window and box width. Every cell goes through Cell, which picks a control from the
 * column spec. GridView carries the controller, node, problems, money rule and the disabled and
 * removable flags to all of these.
 */
package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.LocalSectionTitled
import com.dratetor.gen2.ui.composite.requiredLabel
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.SearchPicker
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.SmallWidth
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError

import kotlinx.serialization.json.JsonObject

/**
 * Minimum width in dp for each unit of column weight; if the box is narrower than this times the
 * total weight, the grid switches to cards.
 */
private const val MIN_WEIGHT_DP = 64
/**
 * Shown in both the table and the card layout whenever the grid has no rows to show.
 */
private const val NO_LINES = "No lines yet. Add one, and it is written when this form is saved."
/**
 * Share of a row given to the strike button column. It is added to the total weight only when
 * lines are removable, so the header spacer and each row's button take the same fraction.
 */
private const val REMOVE_WEIGHT = 0.6f

/**
 * Composes nothing when the node carries no lines spec.
 */
@Composable
fun LinesGrid(slot: CollectionSlot) {
    val controller = slot.controller
    val node = slot.node
    val spec = node.lines ?: return
    val state by controller.uiState.collectAsStateWithLifecycle()
    // The snapshot is looked up by the node's path and is null until lines for that path have been
    // read.
    val snapshot = state.tree.lines[node.path]
    // With a parent set, the grid waits until the lines read belong to that
    // parent; until then it shows no rows and stays disabled.
    val owned = slot.parentId.ifEmpty { null }
        ?.let { id -> snapshot != null && snapshot.owner == id }
        ?: (slot.parentId.isEmpty() || snapshot != null)
    // Worked cases for owned: with an empty parentId, owned is always true, even with no snapshot,
    // which then gives no rows. With parentId "7", a null snapshot or one owned by "5" gives
    // false, and only an owner of "7" gives true. When owned is false the rows are dropped even if
    // a snapshot exists, so lines read for another parent never appear.
    val rows = if (owned) snapshot?.rows ?: emptyList() else emptyList()
    // Not owning the lines also disables the grid, so Add line and the strike buttons cannot act
    // while the wrong or no lines are shown.
    val disabled = slot.disabled || !owned
    // When removable is true, each line gets a strike button and the layout weight grows by
    // REMOVE_WEIGHT.
    val removable = spec.orphanRemoval
    // This rule formats computed cells and is the fallback for any total that carries no rule of
    // its own.
    val rule = ruleOf(spec)
    val v = GridView(
        controller, node, state.problems, rule, disabled, removable,
    )
    // When the enclosing section already shows a title, the grid leaves out its own label to avoid
    // showing it twice.
    val sectionTitled = LocalSectionTitled.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Lines ${node.path}" },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!sectionTitled) {
                Text(node.label, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.weight(1f))
            // The click and the keyboard shortcut both call addLine, and both are gated on the
            // same disabled flag, so neither path can add a line while the other is blocked.
            TextButton(
                onClick = { controller.addLine(node) },
                modifier = Modifier
                    .semantics { contentDescription = "Add line" }
                    .shortcut(
                        onClick = { controller.addLine(node) },
                        enabled = !disabled,
                    ),
                enabled = !disabled,
            ) {
                Icon(ShellIcons.Plus, null, Modifier.size(18.dp))
                Spacer(Modifier.size(4.dp))
                Text("Add line")
            }
        }
        HorizontalDivider(modifier = Modifier.padding(bottom = 8.dp))
        // A fill problem shows a warning the user can dismiss, which clears it through the
        // controller; the lines problem below has no dismiss action.
        state.fillProblems[node.path]?.let {
            Alert(
                "A line could not be filled in: $it", AlertKind.WARNING,
                onDismiss = { controller.dismissFillProblem(node) },
            )
            Spacer(Modifier.size(8.dp))
        }
        state.linesProblems[node.path]?.let {
            Alert(it, AlertKind.WARNING)
            Spacer(Modifier.size(8.dp))
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Total layout weight is the sum of field spans plus the strike share. For example,
            // spans 2, 1 and 1 with removable lines give 4.6.
            val weight = node.fields.sumOf { it.span } +
                if (removable) REMOVE_WEIGHT else 0f
            // Cards are used on a small window, or when the box is too narrow for the columns.
            // With a weight of 4.6 the threshold is 64 × 4.6 = 294.4 dp.
            val cards = windowWidth() < SmallWidth || maxWidth < (MIN_WEIGHT_DP * weight).dp
            Column(
                verticalArrangement = Arrangement.spacedBy(if (cards) 12.dp else 0.dp),
            ) {
                // While lines are not yet owned, a reading message replaces the rows. If a lines
                // problem exists, the grid falls through to the empty list instead, so the warning
                // stands with the no-lines text.
                if (!owned && state.linesProblems[node.path] == null) {
                    Muted("Reading the ${node.label.lowercase()}…")
                } else if (cards) {
                    if (rows.isEmpty()) Muted(NO_LINES)
                    // Keying by row.key ties each line's composed state to that line rather than
                    // to its position, so adding or removing lines does not shift field state
                    // between them.
                    rows.forEachIndexed { index, row ->
                        key(row.key) { LineCard(v, row, index) }
                    }
                } else {
                    // The header uses the same weight as every row, so column labels line up over
                    // their cells.
                    HeaderRow(v, weight)
                    HorizontalDivider()
                    if (rows.isEmpty()) Muted(NO_LINES, Modifier.padding(vertical = 12.dp))
                    rows.forEachIndexed { index, row ->
                        key(row.key) { LineRowView(v, row, index, weight) }
                    }
                }
                // The footer appears only when totals are configured; the divider above it is
                // drawn only in the table layout, since cards are already separated.
                if (spec.totals.isNotEmpty()) {
                    if (!cards) HorizontalDivider()
                    Foot(spec, state.tree.values, rule)
                }
            }
        }
    }
}

@Composable
private fun Muted(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier,
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/**
 * Each label takes span / weight of the row, the same fraction LineRowView gives its cell.
 * Required columns get the required marker, and columns for which alignsRight holds are
 * end-aligned.
 */
@Composable
private fun HeaderRow(v: GridView, weight: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        v.grid.fields.forEach { column ->
            val label =
                if (column.markedRequired) requiredLabel(column.label) else AnnotatedString(column.label)
            Text(
                text = label,
                modifier = Modifier.weight(column.span / weight).padding(horizontal = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                textAlign = if (alignsRight(column)) TextAlign.End else TextAlign.Start,
            )
        }
        // An empty spacer keeps the strike column's share so the labels do not spread over the
        // space of the buttons.
        if (v.removable) Spacer(Modifier.weight(REMOVE_WEIGHT / weight))
    }
}

/**
 * A removed line stays in place at half opacity. Cell locks its fields, leaving only the strike
 * button to bring it back.
 */
@Composable
private fun LineRowView(v: GridView, row: LineRow, index: Int, weight: Float) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .alpha(if (row.removed) 0.5f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        v.grid.fields.forEach { column ->
            Cell(
                v = v, row = row, index = index, column = column,
                modifier = Modifier.weight(column.span / weight).padding(horizontal = 6.dp),
            )
        }
        if (v.removable) Strike(v, row, index, Modifier.weight(REMOVE_WEIGHT / weight))
    }
}

/**
 * One card per line. The heading counts lines from 1, is struck through when the line is removed,
 * and holds the strike button at its end.
 */
@Composable
private fun LineCard(v: GridView, row: LineRow, index: Int) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().alpha(if (row.removed) 0.5f else 1f),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "LINE ${index + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = if (row.removed) TextDecoration.LineThrough else null,
                )
                Spacer(Modifier.weight(1f))
                if (v.removable) Strike(v, row, index)
            }
            // A lone short field takes weight 0.5 and is followed by a 0.5 spacer, so it is as
            // wide as one of a pair of short fields instead of filling the card.
            cardRows(v.grid.fields).forEach { pair ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { column ->
                        Column(Modifier.weight(if (pair.size == 1 && isShort(column)) 0.5f else 1f)) {
                            Text(
                                text = if (column.markedRequired) {
                                    requiredLabel(column.label)
                                } else {
                                    AnnotatedString(column.label)
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                            Cell(v, row, index, column, Modifier.fillMaxWidth())
                        }
                        if (pair.size == 1 && isShort(column)) Spacer(Modifier.weight(0.5f))
                    }
                }
            }
        }
    }
}

/**
 * Groups the fields of a card into lines: short fields share a line two at a
 * time, any other field takes a line alone. The order of the fields is kept.
 */
private fun cardRows(
    columns: List<CompositeFieldSpec>,
): List<List<CompositeFieldSpec>> {
    // Trace: fields A (short), B (short), C (long), D (short) give [A, B], [C], [D]. A is held in
    // open until B arrives, C goes alone, and D is left over.
    val rows = mutableListOf<List<CompositeFieldSpec>>()
    var open: CompositeFieldSpec? = null
    columns.forEach { column ->
        if (!isShort(column)) {
            // A short field still held is flushed on its own line before the long field, so the
            // original order is never changed.
            open?.let { rows.add(listOf(it)) }
            open = null
            rows.add(listOf(column))
        } else {
            val held = open
            if (held == null) open = column else {
                rows.add(listOf(held, column))
                open = null
            }
        }
    }
    // A short field left without a partner at the end gets a line of its own.
    open?.let { rows.add(listOf(it)) }
    return rows
}

/**
 * Toggles a line between removed and kept through the controller. The accessibility name, tooltip
 * and icon all flip with row.removed and use the 1-based line number. It is enabled by the grid's
 * disabled flag alone, not by row.removed, so a struck line can be restored.
 */
@Composable
private fun Strike(
    v: GridView,
    row: LineRow,
    index: Int,
    modifier: Modifier = Modifier,
) {
    val name = "${if (row.removed) "Keep line " else "Remove line "}${index + 1}"
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Tooltip(if (row.removed) "Keep this line" else "Remove this line when the form is saved") {
            IconButton(
                onClick = { v.controller.strike(v.grid, row.key) },
                modifier = Modifier
                    .semantics { contentDescription = name }
                    .shortcut(
                        onClick = { v.controller.strike(v.grid, row.key) },
                        enabled = !v.disabled,
                    ),
                enabled = !v.disabled,
            ) {
                Icon(
                    if (row.removed) ShellIcons.Undo else ShellIcons.Minus,
                    null,
                    Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * Chooses one control per cell. The when branches are tried in order and the first match wins:
 * computed, picked reference, plain reference, label, options, checkbox, date, then free text.
 */
@Composable
private fun Cell(
    v: GridView,
    row: LineRow,
    index: Int,
    column: CompositeFieldSpec,
    modifier: Modifier,
) {
    val controller = v.controller
    val node = v.grid
    val value = row.value(column.name)
    // A cell is locked when the grid is disabled, its line is removed, or the column is read-only;
    // every editable branch below uses this flag.
    val locked = v.disabled || row.removed || column.readOnly
    val problem = v.problems[cellPath(node, row, column)]
    val name = "${column.label} line ${index + 1}"
    val decoration = if (row.removed) TextDecoration.LineThrough else null
    // A reference with a relationship is picked; one without shows the line's
    // label, or the bare value when there is none.
    val relationship = column.relationship?.takeIf {
        column.control == Control.REFERENCE
    }
    when {
        // A computed cell shows its figure read-only, aligned to the end.
        column.compute != null -> FigureText(
            text = computedText(column, row, v.rule),
            decoration = decoration,
            modifier = modifier,
            end = true,
        )
        relationship != null -> {
            // Only a cleared id is written back, as an empty value; non-empty ids are ignored
            // here, so a chosen record reaches the cell only through onPick.
            val onChange: (String, String?) -> Unit = { id, _ ->
                if (id.isEmpty()) controller.onCell(node, row.key, column, "")
            }
            // Writes the picked record's id, or an empty value when pid finds none. The display
            // label is built from the relationship's display fields and passed as null when it
            // comes out empty, and the whole record is passed along too.
            val onPick: (JsonObject) -> Unit = { picked ->
                controller.onCell(
                    node, row.key, column, picked.pid() ?: "",
                    rowLabel(picked, relationship.displayFields).ifEmpty { null }, picked,
                )
            }
            val search = relationship.search
            // A relationship with a search dialog is picked through it.
            if (search != null) {
                SearchPicker(
                    relationship = relationship,
                    search = search,
                    value = value,
                    valueLabel = row.labels[column.name],
                    onChange = { id, label -> onChange(id, label) },
                    modifier = modifier,
                    enabled = !locked,
                    error = problem,
                    required = column.markedRequired,
                    label = name,
                    showLabel = false,
                    onRow = onPick,
                )
            } else {
                RelationshipPicker(
                    relationship = relationship,
                    value = value,
                    valueLabel = row.labels[column.name],
                    onChange = onChange,
                    modifier = modifier,
                    enabled = !locked,
                    error = problem,
                    required = column.markedRequired,
                    label = name,
                    onRow = onPick,
                    showLabel = false,
                )
            }
        }
        column.control == Control.REFERENCE -> FigureText(
            text = row.labels[column.name] ?: value,
            decoration = decoration,
            modifier = modifier,
        )
        // A label control shows the readable text of its value.
        isLabel(column) -> FigureText(
            text = labelText(column, value),
            decoration = decoration,
            modifier = modifier,
            end = alignsRight(column),
        )
        // A leading empty option shown as "—" lets the user clear a selection back to no value.
        column.options.isNotEmpty() -> SelectField(
            label = name,
            value = value,
            options = listOf(SelectOption("", "—")) + column.options.map {
                SelectOption(it.value, it.label)
            },
            onSelect = { code: String -> controller.onCell(node, row.key, column, code) },
            modifier = modifier,
            enabled = !locked,
            error = problem,
            role = ShortcutRole.FIELD,
            required = column.markedRequired,
            showLabel = false,
        )
        // The stored value is a string: the box is checked only for exactly "true", and a toggle
        // writes back "true" or "false".
        column.control == Control.CHECKBOX -> Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(
                checked = value == "true",
                onCheckedChange = { controller.onCell(node, row.key, column, it.toString()) },
                modifier = Modifier.semantics { contentDescription = name },
                enabled = !locked,
            )
        }
        // dateKindOf is called again inside the branch; the non-null assertion relies on this
        // branch's own condition having just matched.
        dateKindOf(column.control) != null -> DateField(
            label = name,
            value = value,
            onValue = { controller.onCell(node, row.key, column, it) },
            kind = dateKindOf(column.control)!!,
            modifier = modifier,
            enabled = !locked,
            error = problem,
            required = column.markedRequired,
            showLabel = false,
            textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = decoration),
        )
        else -> {
            // The label is clipped to one line so it never overflows the cell.
            OutlinedTextField(
                value = value,
                onValueChange = { if (!locked) controller.onCell(node, row.key, column, it) },
                label = {
                    Text(
                        column.label,
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                    )
                },
                modifier = modifier
                    .semantics { contentDescription = name }
                    .shortcut(
                        role = ShortcutRole.FIELD,
                        required = column.markedRequired,
                        enabled = !locked,
                        textEntry = true,
                    ),
                enabled = !locked,
                isError = problem != null,
                supportingText = problem?.let {
                    {
                        // The field's error is given to ShownError with the cell's name attached,
                        // and the bare message is also shown as text under the field.
                        ShownError(fieldError(name, it))
                        Text(it)
                    }
                },
                singleLine = true,
                // Whole numbers ask for the number pad, decimals for the decimal pad.
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (column.control) {
                        // Integer and decimal controls only change the suggested keyboard; the
                        // typed text is still passed to the controller as it stands.
                        Control.INTEGER -> KeyboardType.Number
                        Control.DECIMAL -> KeyboardType.Decimal
                        else -> KeyboardType.Text
                    },
                ),
                textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = decoration),
            )
        }
    }
}

/**
 * A read-only figure on a single line, cut off with an ellipsis when it does
 * not fit. [end] aligns it to the end of the cell.
 */
@Composable
private fun FigureText(
    text: String,
    decoration: TextDecoration?,
    modifier: Modifier,
    end: Boolean = false,
) {
    Text(
        text = text,
        modifier = modifier,
        textDecoration = decoration,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows each configured total as its label followed by a bold figure. The figure is read from the
 * tree values at the total's target path, with an empty value when that path is missing. A total's
 * own rule overrides the grid's rule. The row wraps onto more lines when totals do not fit,
 * aligned to the end, and the accessibility text omits the colon.
 */
@Composable
private fun Foot(spec: LinesSpec, values: Map<String, String>, rule: MoneyRule) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        spec.totals.forEach { total ->
            val value = values[total.targetPath].orEmpty()
            val shown = footText(value, total.rule ?: rule)
            Text(
                text = buildAnnotatedString {
                    append("${total.label}: ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(shown) }
                },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics {
                    contentDescription = "${total.label} $shown"
                },
            )
        }
    }
}
