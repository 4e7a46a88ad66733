package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.FormTree
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.TenantRef
import com.dratetor.gen2.ui.composite.controlText
import com.dratetor.gen2.ui.composite.identity
import com.dratetor.gen2.ui.composite.inputValue
import com.dratetor.gen2.ui.composite.problemWith
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.at
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.crud.jsNumber
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.FALLBACK_RULE
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.format.RoundingMode
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.plus
import com.dratetor.gen2.ui.format.round
import com.dratetor.gen2.ui.format.toDecimal
import com.dratetor.gen2.ui.format.toPlain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Controls whose columns count as short. */
private val SHORT_CONTROLS = setOf(
    Control.INTEGER,
    Control.DECIMAL,
    Control.DATE,
    Control.DATETIME,
    Control.CHECKBOX,
)

/** Whether a column prints as text rather than edit in an editable grid. */
fun isLabel(column: CompositeFieldSpec): Boolean = column.compute != null || (column.readOnly && column.relationship == null)

/** Whether a printed column aligns its text right, as a number does. */
fun alignsRight(column: CompositeFieldSpec): Boolean =
    isLabel(column) && (column.compute != null || column.control == Control.DECIMAL || column.control == Control.INTEGER)

/** Whether a column is short: no relationship, and either computed or of a short control. */
fun isShort(column: CompositeFieldSpec): Boolean =
    column.relationship == null && (column.compute != null || column.control in SHORT_CONTROLS)

/** Whether an editable column is a [Control.REFERENCE] picker. */
private fun CompositeFieldSpec.picks(): Boolean = control == Control.REFERENCE

/**
 * [loaded] as the editable line [key] of [node]: each non-computed column's text, a picked
 * reference's id, its loaded row and its label, plus the row's id and lock.
 */
fun toLine(
    node: NodeSpec,
    loaded: JsonObject,
    key: Int,
): LineRow {
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    val rows = mutableMapOf<String, JsonObject>()
    for (column in node.fields) {
        if (column.compute != null) continue
        if (column.picks()) {
            // Anything but an object, including null, leaves the pick empty with no label or row.
            val picked = loaded.at(column.name) as? JsonObject
            values[column.name] = picked?.pid().orEmpty()
            if (picked != null) {
                rows[column.name] = picked
                labels[column.name] = rowLabel(picked, column.relationship?.displayFields.orEmpty())
            }
            continue
        }
        values[column.name] = controlText(column.control, loaded[column.name])
    }
    // A null lock is dropped so a saved row never sends "lck" as null.
    return LineRow(
        key = key,
        pid = loaded.pid().orEmpty(),
        lock = loaded["lck"].takeUnless { it is JsonNull },
        values = values,
        labels = labels,
        rows = rows,
    )
}

/**
 * A fresh [LineRow] with every non-computed column at its default. [timeZone] and [at] are handed
 * to [Formats.defaultValue] for a column that has a default.
 */
fun blankLine(
    node: NodeSpec,
    key: Int,
    timeZone: String?,
    at: Long,
): LineRow =
    LineRow(
        key = key,
        values =
            node.fields
                .filter { it.compute == null }
                .associate {
                    // A checkbox without a default starts as "false"; every other column without
                    // one starts empty.
                    it.name to
                        (
                            it.default?.let { value ->
                                Formats.defaultValue(it.control == Control.DATETIME, value, timeZone, at)
                            } ?: if (it.control == Control.CHECKBOX) "false" else ""
                        )
                },
    )

/**
 * The `input` one row sends, or null for a removed row. A saved row also sends its id and lock;
 * each editable column sends its value, and a picked reference its identity or its nested path.
 */
fun lineInput(
    node: NodeSpec,
    row: LineRow,
    tenant: TenantRef?,
): JsonObject? {
    // New rows have an empty id and so send neither id nor lock.
    if (row.removed) return null
    val input = mutableMapOf<String, JsonElement>()
    if (row.pid.isNotEmpty()) {
        input["pid"] = JsonPrimitive(row.pid)
        row.lock?.let { input["lck"] = it }
    }
    for (column in node.fields) {
        // Derived columns are shown but never sent.
        if (column.compute != null || column.derived) continue
        val raw = row.value(column.name)
        if (column.picks()) {
            // An empty pick is left out rather than sent as a blank identity.
            if (raw.isEmpty()) continue
            if (column.hops.isNotEmpty()) {
                input.putAll(pathInput(column, raw, row.rows[column.name], tenant))
            } else {
                input[column.name] = identity(raw)
            }
            continue
        }
        // A value that inputValue cannot shape is left out of the input.
        val value = inputValue(column.control, raw) ?: continue
        input[column.name] = value
    }
    return JsonObject(input)
}

/**
 * The nested entry a reference column with [CompositeFieldSpec.hops] sends: the [picked] id, with
 * its [CompositeFieldSpec.keyFields] read from [row] when that row was loaded as [picked], wrapped
 * in one single-key object per hop from the innermost out. A scoped hop also carries the
 * [tenant]'s relation.
 */
fun pathInput(
    column: CompositeFieldSpec,
    picked: String,
    row: JsonObject?,
    tenant: TenantRef?,
): Map<String, JsonElement> {
    // The leaf always carries the picked id; key fields are added only from a loaded row whose own
    // id matches it, so a row left over from an earlier pick never leaks its fields.
    val leaf = linkedMapOf<String, JsonElement>("pid" to JsonPrimitive(picked))
    val named = if (row != null && row.pid() == picked) row else null
    for (key in column.keyFields) named?.get(key)?.takeUnless { it is JsonNull }?.let { leaf[key] = it }
    // Without a relationship, the last dotted segment names the leaf, so "order.customer" sends
    // under "customer".
    val relationship = column.relationship?.name ?: column.name.substringAfterLast('.')
    var input: Map<String, JsonElement> = mapOf(relationship to JsonObject(leaf))
    // Wrapping from the last hop outward makes the first hop outermost: hops [a, b] around leaf r
    // give {a: {b: {r: {pid}}}}.
    for (hop in column.hops.asReversed()) {
        val level = input.toMutableMap()
        // The tenant relation sits beside the inner key at this level, and only when a tenant is
        // given.
        if (hop.scoped && tenant != null) {
            level[tenant.relation] = buildJsonObject { put(tenant.field, tenant.value) }
        }
        input = mapOf(hop.name to JsonObject(level))
    }
    return input
}

/** The rule of the first total that names one, or [FALLBACK_RULE] when none does. */
fun ruleOf(spec: LinesSpec): MoneyRule = spec.totals.firstNotNullOfOrNull { it.rule } ?: FALLBACK_RULE

/**
 * Each of [totals]' value over the live [rows], in order. A combining total evaluates its source
 * over the totals before it; any other sums its source per line, rounding each line or the whole
 * as [LineTotal.round] says.
 */
fun sumTotals(
    rows: List<LineRow>,
    totals: List<LineTotal>,
): List<Decimal> {
    // Totals run in list order, so a combining total sees only targets filled before it; a later
    // or unknown target reads as blank, which counts as zero.
    val byTarget = mutableMapOf<String, Decimal>()
    return totals.map { total ->
        val rule = total.rule ?: FALLBACK_RULE
        var value =
            if (total.combines) {
                evaluateExact(total.source, { target -> byTarget[target]?.toPlain().orEmpty() }, rule)
            } else {
                // Removed rows are skipped. With scale 2 and half-up rounding, two lines of 0.005
                // give 0.02 when each line is rounded and 0.01 when the whole is rounded once.
                rows.filterNot(LineRow::removed).fold(Decimal.ZERO) { carry, row ->
                    val part = evaluateExact(total.source, row::value, rule)
                    carry + if (total.round == TotalRound.LINE) part.round(rule) else part
                }
            }
        // Combining totals are never rounded here, only the evaluated result is stored.
        if (!total.combines && total.round == TotalRound.DOCUMENT) value = value.round(rule)
        byTarget[total.target] = value
        value
    }
}

/**
 * [tree] with each [LinesSpec.totals] target path set to the sum over [lines], or [tree] itself
 * when there are no totals, the lines belong to an owner and are untouched, or a sum fails.
 */
fun withTotals(
    tree: FormTree,
    spec: LinesSpec,
    lines: LinesState,
): FormTree {
    // Lines of an owner that nobody has touched keep the figures already in the tree.
    if (spec.totals.isEmpty() || (lines.owner.isNotEmpty() && !lines.touched)) return tree
    // A failing sum leaves every total as it was rather than writing some of them; sums line up
    // with spec.totals by index.
    val sums = runCatching { sumTotals(lines.rows, spec.totals) }.getOrNull() ?: return tree
    val values = tree.values.toMutableMap()
    spec.totals.forEachIndexed { index, total ->
        values[total.targetPath] = jsNumber(sums[index].toPlain())
    }
    return tree.copy(values = values)
}

/**
 * One computed cell's figure: the engine's result rounded by the rule, fixed to the rule's scale.
 * When an operand of the row is blank the cell stays empty, and a formula the engine rejects
 * stays empty too.
 */
fun computedText(
    column: CompositeFieldSpec,
    row: LineRow,
    rule: MoneyRule,
): String {
    val expression = column.compute ?: return ""
    // Checked before evaluating so a blank operand leaves the cell empty instead of counting as
    // zero.
    if (isBlankFor(expression, row::value)) return ""
    val value = runCatching { evaluateExact(expression, row::value, rule).round(rule) }.getOrNull() ?: return ""
    return formatMoney(value.toPlain(), rule.scale)
}

/** A total cell's text: [value] fixed to the rule's scale, or zero when it is blank. */
fun footText(
    value: String,
    rule: MoneyRule,
): String = formatMoney(value.ifBlank { "0" }, rule.scale)

/**
 * How [value] reads in its own cell: through the field's listed label when that value is listed,
 * a date or date-time formatted for its kind, a number rounded to at most four places, otherwise
 * as it is.
 */
fun labelText(
    column: CompositeFieldSpec,
    value: String,
): String {
    if (value.isEmpty()) return ""
    // A listed label wins over date and number formatting.
    column.options.firstOrNull { it.value == value }?.let { return it.label }
    dateKindOf(column.control)?.let { return dateFieldText(value, it) }
    if (column.control != Control.DECIMAL && column.control != Control.INTEGER) return value
    val number = runCatching { toDecimal(value) }.getOrNull() ?: return value
    // Only values with more than four places are rounded. Trailing zeros are then dropped, so
    // "2.50000" becomes 2.5000 and prints with one place, and "3.140" prints with two.
    val rounded = if (number.scale > 4) number.round(MoneyRule(4, RoundingMode.HALF_UP)) else number
    val places = rounded.toPlain().substringAfter('.', "").trimEnd('0').length
    return formatMoney(rounded.toPlain(), places)
}

/** The path of [column] in one [row] -- the key a problem on that cell is stored under. */
fun cellPath(
    node: NodeSpec,
    row: LineRow,
    column: CompositeFieldSpec,
): String = "${node.path}.${row.key}.${column.name}"

/**
 * Every problem on the live rows of [lines], keyed by [cellPath]: a required column left blank,
 * or an editable non-reference column whose value [problemWith] rejects.
 */
fun lineProblems(
    node: NodeSpec,
    lines: LinesState,
): Map<String, String> {
    val problems = mutableMapOf<String, String>()
    for (row in lines.rows) {
        if (row.removed) continue
        for (column in node.fields) {
            // Read-only columns are never checked, even when required.
            if (column.compute != null || column.readOnly) continue
            val raw = row.value(column.name)
            val problem =
                when {
                    // A checkbox is exempt because blank reads as unchecked, which is a valid
                    // answer.
                    raw.isBlank() && column.required && column.control != Control.CHECKBOX -> {
                        "${column.label} is required on every line"
                    }
                    column.picks() -> {
                        // Reference columns are not checked beyond being required.
                        null
                    }
                    else -> {
                        problemWith(column, raw, active = true)
                    }
                }
            // Keys use the row's key, not its position, so problems stay on their row when others
            // are removed.
            if (problem != null) problems[cellPath(node, row, column)] = problem
        }
    }
    return problems
}

/**
 * The variables one run of [fill] presents, read from [row] or, for a header argument, from
 * [tree]; null when a required argument yields no value. A [FillArg.foreignKey] carries its value
 * bare; any other control is shaped through [inputValue].
 */
fun fillVariables(
    fill: LineFill,
    row: LineRow,
    tree: FormTree,
): JsonObject? {
    val variables = mutableMapOf<String, JsonElement>()
    for (argument in fill.args) {
        val raw =
            if (argument.header) {
                // An empty header value falls back to the tree's linked id for that path.
                tree.values[argument.path]?.takeIf(String::isNotEmpty) ?: tree.linkedId(argument.path)
            } else {
                row.value(argument.path)
            }
        val value =
            if (argument.foreignKey) {
                raw.takeIf(String::isNotEmpty)?.let { JsonPrimitive(it) }
            } else {
                inputValue(argument.control, raw)
            }
        if (value == null) {
            // One missing required argument cancels the whole run; a missing optional one is
            // simply not sent.
            if (argument.required) return null
            continue
        }
        variables[argument.arg] = value
    }
    return JsonObject(variables)
}

/**
 * [row] with each [FillSet] column set from its field in [answer], read through the column's
 * control. A field that [answer] lacks or carries null blanks its column, unless [keep] is on,
 * in which case only fields carried non-null are set.
 */
fun filled(
    row: LineRow,
    fill: LineFill,
    answer: JsonObject?,
    keep: Boolean = false,
): LineRow =
    row.copy(
        values =
            row.values +
                fill.set
                    .filter { set -> !keep || answer?.get(set.field).let { it != null && it !is JsonNull } }
                    .associate { it.column to controlText(it.control, answer?.get(it.field)) },
    )

/**
 * Whether [fill] can run on [row]: the row is live, every non-header argument reads non-empty,
 * and [fillVariables] yields variables.
 */
fun runsOnLine(
    fill: LineFill,
    row: LineRow,
    tree: FormTree,
): Boolean =
    !row.removed &&
        fill.args.filterNot(FillArg::header).all { row.value(it.path).isNotEmpty() } &&
        fillVariables(fill, row, tree) != null
