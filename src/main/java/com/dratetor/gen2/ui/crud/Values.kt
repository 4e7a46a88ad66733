package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.nowMillis
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.floor

/** A row's primary key field. */
internal const val ID_FIELD: String = "pid"

/** A row's optimistic-lock token field. */
internal const val LOCK_FIELD: String = "lck"

/**
 * Reads a dotted path out of a JSON object — `customer.name` is the nested
 * `customer` object's `name`. Null on any missing step or a JSON null, so absent parts read as empty
 * rather than throwing.
 */
internal fun JsonObject.at(path: String): JsonElement? {
    var cur: JsonElement? = this
    for (key in path.split('.')) {
        // Any step that lands on a primitive or an array ends the walk with null, just like a
        // missing key.
        cur = (cur as? JsonObject)?.get(key) ?: return null
        if (cur is JsonNull) return null
    }
    return cur
}

/** The row's primary key as text, or null when it has none. */
internal fun JsonObject.pid(): String? = (get(ID_FIELD) as? JsonPrimitive)?.contentOrNull

/** A number's text, integral values below 1e15 without the trailing `.0`; anything else as given. */
internal fun jsNumber(content: String): String {
    val value = content.toDoubleOrNull() ?: return content
    // NaN and infinities skip the integer check, which toLong would turn into 0 or Long.MAX_VALUE.
    if (value.isNaN() || value.isInfinite()) return content
    return when {
        // Below 1e15 a whole double converts to Long exactly, so `12.0` gives `12` and `1.5E3`
        // gives `1500`. Larger values keep the double form, for example `1.0E20`.
        value == floor(value) && abs(value) < 1e15 -> value.toLong().toString()
        else -> value.toString()
    }
}

/** The label fields used when a row names none. */
private val FALLBACK_DISPLAY_FIELDS = listOf("code", "name")

/**
 * A row's label: its non-empty display fields joined by spaces, else the first fallback field with
 * content, else its primary key.
 */
internal fun rowLabel(row: JsonObject, displayFields: List<String>): String {
    val fields = displayFields.ifEmpty { FALLBACK_DISPLAY_FIELDS }
    val preferred = fields.mapNotNull { key ->
        (row.at(key) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }
    if (preferred.isNotEmpty()) return preferred.joinToString(" ")
    // This runs whenever no display field had content, and it reads top-level keys, not dotted
    // paths.
    for (key in FALLBACK_DISPLAY_FIELDS) {
        (row[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return row.pid() ?: ""
}

/**
 * Renders one JSON value as cell or detail text. A checkbox column reads the value as a boolean; a
 * string shows the field's option label when one is declared, the raw value otherwise.
 */
internal fun displayText(value: JsonElement?, field: FieldSpec? = null): String = when (value) {
    null, JsonNull -> ""
    is JsonPrimitive -> when {
        // This is tested before the number branch, so a JSON `true` or `false` reads as Yes or No
        // instead of going through jsNumber.
        field?.control == Control.CHECKBOX || !value.isString && value.booleanOrNull != null ->
            if (value.booleanOrNull == true) "Yes" else "No"
        !value.isString -> jsNumber(value.content)
        field != null -> field.optionLabels[value.content] ?: value.content
        else -> value.content
    }
    // An object shows its non-key values that print, or its primary key when none do.
    is JsonObject -> value.entries
        .filter { (key, _) -> key != ID_FIELD }
        .map { (_, v) -> displayText(v) }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
        .ifEmpty { value.pid() ?: "" }
    is JsonArray -> if (value.isEmpty()) "" else "${value.size}"
}

/** A column's segments: its compose tree, or its single value when no shape is declared. */
internal fun cellSegments(context: CellContext, row: JsonObject, column: ColumnSpec): List<Segment> {
    val parts = column.parts
    if (parts == null) {
        // Only a plain column passes its scale; composed paths always pass null, so they never
        // render as money.
        val text = valueText(context, row, column.key, column.scale)
        // An empty value yields no segment rather than a blank one.
        return if (text.isEmpty()) emptyList() else listOf(Segment(Align.LEFT, text))
    }
    return compose(parts) { path ->
        valueText(context, row, path, scale = null).takeIf { printable(it) }
    }
}

/** A column's text for one row, the segments joined one space apart. */
internal fun cellText(context: CellContext, row: JsonObject, column: ColumnSpec): String =
    cellSegments(context, row, column).joinToString(" ") { it.text }

/** One path's text for one row. */
private fun valueText(context: CellContext, row: JsonObject, path: String, scale: Int?): String {
    val value = row.at(path)
    // A path backed by a names table renders through it.
    val names = context.namesOf(path)
    // A names table takes precedence over the column scale and the field's control.
    if (names != null) return namedText(names, row, value, context.names)
    val primitive = (value as? JsonPrimitive)?.takeIf { it !is JsonNull }
    // The declared spec of this path; a nested path has no top-level field to borrow rule from.
    val field = if ('.' in path) null else context.spec.field(path)
    return when {
        // A scaled value renders as money at the column's scale.
        scale != null && primitive != null -> formatMoney(primitive.content, scale)
        // A string renders as list text; a choice column keeps the ordinary single-value rendering.
        primitive != null && primitive.isString && field?.control != Control.CHOICE ->
            Formats.listText(primitive.content)
        else -> displayText(value, field)
    }
}

/** Whether a rendered path actually printed something the card can show. */
private fun printable(text: String?): Boolean = !text.isNullOrBlank() && text.trim() != "NaN"

/**
 * Folds a shape's parts into segments: each top-level group is its own segment with the group's
 * alignment, and the parts between groups join into left-aligned ones. [textOf] gives a path's text;
 * `null` keeps that path out of its run.
 */
internal fun compose(parts: List<CellPart>, textOf: (path: String) -> String?): List<Segment> {
    val segments = mutableListOf<Segment>()
    val plain = mutableListOf<CellPart>()

    // One run of sibling parts into a single string. A part asking for a space gets one, except
    // right after text when a path since then printed nothing.
    fun run(parts: List<CellPart>): String {
        val out = StringBuilder()
        var last: Char? = null   // 'f' shape field, 't' plain text.
        var pending = false      // a space is due before the next text.
        var skipped = false      // a path since the last written part printed nothing.
        var fields = 0
        var printed = 0

        fun emit(kind: Char, text: String, space: Boolean) {
            pending = pending || space
            // The space is written only between two parts, never at the start. It is also dropped
            // after text when a path since that text printed nothing, so `(` then a missing path
            // then `b` with a space gives `(b`, not `( b`.
            if (pending && last != null && !(last == 't' && skipped)) out.append(' ')
            out.append(text)
            last = kind
            pending = false
            skipped = false
        }

        // A nested group's paths count toward its own run only. A run of text and groups with no
        // direct path is never blanked by the rule at the end.
        for (part in parts) when (part) {
            is CellPart.Path -> {
                fields++
                val text = textOf(part.path)
                if (text != null && printable(text)) {
                    printed++
                    emit('f', text.trim(), part.space)
                } else skipped = true
            }
            is CellPart.Text -> emit('t', part.text, part.space)
            is CellPart.Group -> run(part.parts)
                .takeIf { it.isNotEmpty() }
                ?.let { emit('t', it, part.space) }
        }
        // A run whose paths all printed nothing is empty, whatever text it holds.
        return if (fields > 0 && printed == 0) "" else out.toString()
    }

    fun flush() {
        // A run with no parts is skipped, and an empty result adds no segment.
        val text = if (plain.isEmpty()) "" else run(plain)
        if (text.isNotEmpty()) segments.add(Segment(Align.LEFT, text))
        plain.clear()
    }

    for (part in parts) {
        // Each top-level group closes the plain run before it, so segments keep the parts' order.
        // Only top-level groups get their own alignment; nested ones join their parent's text.
        if (part is CellPart.Group) {
            flush()
            val inner = run(part.parts)
            if (inner.isNotEmpty()) segments.add(Segment(part.align, inner))
        } else plain.add(part)
    }
    flush()
    return segments
}

/**
 * A row's title: its display fields, with the entity-named ones among them read through [names]
 * first.
 */
internal fun rowTitle(spec: EntitySpec, row: JsonObject, names: EntityNames = EntityNames()): String {
    // Only entity-named fields that are also display fields are rewritten; otherwise the row is
    // labelled as is.
    val named = spec.fields.filter { it.names == FieldNames.Entity && it.name in spec.displayFields }
    if (named.isEmpty()) return rowLabel(row, spec.displayFields)
    // In `row +` the later map wins, so each named field's raw value is replaced by its label
    // text.
    val labelled = JsonObject(row + named.associate { f ->
        f.name to JsonPrimitive(namedText(FieldNames.Entity, row, row[f.name], names))
    })
    return rowLabel(labelled, spec.displayFields)
}

/** The text one detail line shows for its resolved value. */
internal fun detailText(spec: EntitySpec, row: JsonObject, field: FieldSpec, names: EntityNames): String {
    val value = row.at(field.name)
    val fieldNames = field.names
    // A names-backed field takes its label from its names table.
    if (fieldNames != null) return namedText(fieldNames, row, value, names)
    // A relationship is matched to the field by the same name.
    val relationship = spec.relationships.firstOrNull { it.name == field.name }
    return when {
        // A relationship's nested row shows its label fields.
        relationship != null && value is JsonObject ->
            rowLabel(value, relationship.displayFields)
        else -> displayText(value, field)
    }
}

/** The date kind a control picks, or null for a control with no date picker. */
internal fun dateKindOf(control: Control): DateKind? = when (control) {
    Control.DATE -> DateKind.DATE
    Control.DATETIME -> DateKind.DATETIME
    else -> null
}

/**
 * The wire value a [value] carries rendered as the control's own string state — a date or a
 * datetime trimmed to its picker shape; a checkbox the two strings `"true"` and `"false"`; integer
 * and decimal as written when a string, else as a number. Strings pass through.
 */
internal fun controlValue(field: FieldSpec, value: JsonElement?): String {
    // A missing or non-primitive value shows as an unchecked box or an empty input.
    val primitive = value as? JsonPrimitive ?: return if (field.control == Control.CHECKBOX) "false" else ""
    if (primitive is JsonNull) return if (field.control == Control.CHECKBOX) "false" else ""
    return when (field.control) {
        // The first 10 characters fit the yyyy-mm-dd picker; a longer timestamp loses its time
        // part.
        Control.DATE -> primitive.content.take(10)
        // The first 16 characters fit yyyy-mm-ddThh:mm; seconds and anything after are dropped.
        Control.DATETIME -> primitive.content.take(16)
        // Anything but a true boolean reads unchecked.
        Control.CHECKBOX -> (primitive.booleanOrNull == true).toString()
        // A string keeps its exact spelling; a number prints without a trailing `.0`.
        Control.INTEGER, Control.DECIMAL -> if (primitive.isString) primitive.content else jsNumber(primitive.content)
        else -> primitive.content
    }
}

/**
 * The fresh form's control values, keyed by field name: every non-reference field, seeded from its
 * declared `default`, else empty (`"false"` for a checkbox). [at] pins the instant a default
 * resolves against; null means now.
 */
internal fun newValues(spec: EntitySpec, timeZone: String?, at: Long? = null): Map<String, String> =
    spec.fields
        .filter { it.control != Control.REFERENCE }
        .associate { field ->
            field.name to (field.default?.let { default ->
                Formats.defaultValue(field.control == Control.DATETIME, default, timeZone, at ?: nowMillis())
            } ?: if (field.control == Control.CHECKBOX) "false" else "")
        }

/** The shapes a date and a date-time value must match. */
private val JS_DATE: Regex = Regex("\\d{4}-\\d{2}-\\d{2}")
/**
 * The T separator is required and seconds are optional, so the 16-character form from controlValue
 * passes.
 */
private val JS_DATETIME: Regex = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")

/**
 * A field's problem with its value, or null when the value passes: a blank required field first,
 * then the control's own format rule.
 */
internal fun problemWith(field: FieldSpec, raw: String): String? {
    val value = raw.trim()
    // A blank optional field passes with no format check.
    if (value.isEmpty()) return if (field.markedRequired) "${field.label} is required" else null
    return when (field.control) {
        Control.DATE -> "A date: yyyy-mm-dd.".takeIf { !JS_DATE.matches(value) }
        Control.DATETIME -> "A date and time: yyyy-mm-dd hh:mm.".takeIf { !JS_DATETIME.matches(value) }
        // Uses the same parse as inputValue, so `1.0` fails here and would be dropped there.
        Control.INTEGER -> "A whole number.".takeIf { value.toLongOrNull() == null }
        Control.DECIMAL -> "A number.".takeIf { value.toDoubleOrNull() == null }
        // A choice with no declared options accepts any value.
        Control.CHOICE -> "One of the choices.".takeIf { field.options.isNotEmpty() && value !in field.options }
        else -> null
    }
}

/**
 * Builds the add / edit form's input object from its control state: the row's primary key and
 * lock token carried through (no row for a create), every asked field's wire value ([inputValue] —
 * blank omitted), each picked reference as `{ pid }`, and each link list as an array of `{ pid }`.
 */
internal fun buildInput(
    spec: EntitySpec,
    row: JsonObject?,
    values: Map<String, String>,
    picked: Map<String, String>,
    /** The chosen row ids to link, by name. */
    links: Map<String, List<String>> = emptyMap(),
): JsonObject = buildJsonObject {
    if (row != null) {
        // The lock token is carried only when it is non-null, so a row without one sends no lock.
        row[ID_FIELD]?.let { put(ID_FIELD, it) }
        row[LOCK_FIELD]?.takeIf { it !is JsonNull }?.let { put(LOCK_FIELD, it) }
    }
    // asks receives whether this is a create, so create and edit forms may send different fields.
    for (field in spec.fields.filter { it.asks(row == null) }) {
        inputValue(field, values[field.name].orEmpty())?.let { put(field.name, it) }
    }
    // Owned or kept keys are never sent. An empty pick is omitted, not sent as null.
    spec.foreignKeys
        .filter { !it.owned && !it.kept }
        .forEach { fk ->
            picked[fk.name].orEmpty().takeIf { it.isNotEmpty() }
                ?.let { put(fk.name, buildJsonObject { put(ID_FIELD, it) }) }
        }
    // Every link list is written as given; an empty list goes up as an empty array.
    for ((name, pids) in links) {
        // Links are put last, so a link named like a field replaces that field's value.
        put(name, buildJsonArray {
            pids.forEach { pid -> add(buildJsonObject { put(ID_FIELD, pid) }) }
        })
    }
}

/**
 * One field's wire value, or null when it stays absent (a blank value). Text is trimmed,
 * [Control.PASSWORD] exempt; a checkbox is always present as a JSON boolean. Integer and decimal go
 * up as JSON numbers, and stay absent when they don't parse.
 */
private fun inputValue(field: FieldSpec, raw: String): JsonElement? {
    // Only the exact string `true` is checked; any other state, even empty, goes up as false.
    if (field.control == Control.CHECKBOX) return JsonPrimitive(raw == "true")
    // A password keeps its spaces, so one made only of spaces is still sent.
    val value = if (field.control == Control.PASSWORD) raw else raw.trim()
    if (value.isEmpty()) return null
    return when (field.control) {
        // A value that doesn't parse is left out rather than sent as text.
        Control.INTEGER -> value.toLongOrNull()?.let(::JsonPrimitive)
        Control.DECIMAL -> value.toDoubleOrNull()?.let(::JsonPrimitive)
        else -> JsonPrimitive(value)
    }
}

/** A camelCase field key as its display label — `theInitialRate` → `The Initial Rate`. */
internal fun toLabel(name: String): String =
    name.replace(Regex("([A-Z])"), " $1").trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.first().toString().uppercase() + word.drop(1).lowercase() }

/** A JSON value's integer content, or 0 when it has none. */
internal fun JsonElement.intOrZero(): Int =
    ((this as? JsonPrimitive)?.contentOrNull?.toIntOrNull()) ?: 0
