package com.dratetor.gen2.ui.scout

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The page size a scout opens at. */
const val DEFAULT_PAGE_SIZE: Int = 25

/** The page sizes a scout may use. */
val PAGE_SIZES: List<Int> = listOf(10, 25, 50, 100)

/**
 * True once a condition can be sent — the filled rows alone, never a blank one being typed. A
 * draft keeps every row because the person is mid-sentence; only the query waits for it to finish.
 */
fun isComplete(condition: Condition): Boolean {
    if (condition.op == Operator.EMPTY || condition.op == Operator.NOT_EMPTY) return true
    if (condition.op == Operator.WITHIN) {
        val w = condition.within ?: return false
        if (w.period != null) return true
        // The last count takes precedence over the next one. With last = 0 and next = 3, the size
        // is 0 and the row is not complete, because next is never consulted.
        return (w.last ?: w.next ?: 0) >= 1 && w.unit != null
    }
    val needed = if (condition.op == Operator.BETWEEN) 2 else 1
    if (condition.values.size < needed) return false
    // Values past the needed count are ignored, and a value of spaces alone counts as blank.
    // BETWEEN with ["5", " "] is not complete.
    return condition.values.take(needed).all { it.isNotBlank() }
}

/** The totals a scout asks for — at least the count. */
fun effectiveMeasures(draft: Draft): List<Measure> =
    draft.measures.ifEmpty { listOf(Measure(Fn.COUNT)) }

/** The ways of sorting a draft can actually use: a column while it lists, a total or a group once it summarises. */
fun usableOrder(draft: Draft): List<Order> {
    return if (!draft.summarise) {
        // A listing can only sort by a plain column. Sorts on totals or date cuts wait in the
        // draft until it summarises again.
        draft.orderBy.filter { it.fn == null && it.path != null && it.bucket == null }
    } else {
        draft.orderBy.filter { order ->
            if (order.fn != null) {
                effectiveMeasures(draft).any { measure ->
                    measure.fn == order.fn && (measure.path ?: "") == (order.path ?: "")
                }
            } else {
                // Comparing paths also guarantees the kept order has a non-null path, because a
                // group's path is never null.
                draft.groupBy.any { group -> group.path == order.path && group.bucket == order.bucket }
            }
        }
    }
}

/** The request body for a draft. */
fun toQuery(draft: Draft): JsonObject = buildJsonObject {
    put("table", draft.table)
    put("include", strings(draft.include))
    // Columns apply to a listing; a summary returns its keys and totals only, so none are sent.
    put("columns", strings(if (draft.summarise) emptyList() else draft.columns))
    // An incomplete row stays in the draft but is never sent.
    put("where", JsonArray(draft.where.filter { isComplete(it) }.map { conditionJson(it) }))
    put("groupBy", JsonArray(if (draft.summarise) draft.groupBy.map { groupJson(it) } else emptyList()))
    put("measures", JsonArray(if (draft.summarise) effectiveMeasures(draft).map { measureJson(it) } else emptyList()))
    put("orderBy", JsonArray(usableOrder(draft).map { orderJson(it) }))
}

/** The definition text that is stored and re-opened: the query plus its page size. */
fun toDefinition(draft: Draft): String {
    val query = toQuery(draft)
    // Complete conditions that carry labels keep them, so a reopened definition can still name its values.
    val where = query["where"] as JsonArray
    val completeWhere = draft.where.filter { isComplete(it) }
    val stored = JsonArray(
        completeWhere.mapIndexed { index, condition ->
            val piece = where[index] as JsonObject
            if (condition.labels.isNullOrEmpty()) piece
            else JsonObject(piece + ("labels" to strings(condition.labels)))
        },
    )
    // On JsonObject plus, a later pair replaces an earlier key. The labelled "where" overwrites
    // the query's own, and pageSize is added.
    val shape = JsonObject(query + ("where" to stored) + ("pageSize" to JsonPrimitive(draft.pageSize)))
    return Json.encodeToString(JsonObject.serializer(), shape)
}

/**
 * Opens a stored definition for the builder — its JSON text, brought back to a [Draft] so it can
 * be adjusted, not merely read over. Where a value carries a label, the label comes back with it.
 */
fun fromDefinition(json: String): Draft {
    val shape = Json.parseToJsonElement(json) as? JsonObject
        ?: throw IllegalArgumentException("A scout is a JSON object.")

    // A missing key reads as an empty array, so a definition without groupBy simply has no groups.
    val groupBy = shape.array("groupBy").map { element ->
        val obj = element as JsonObject
        Group(obj.str("path"), obj.str("bucket").enumOrNull<Bucket>())
    }
    val measures = shape.array("measures").map { element ->
        val obj = element as JsonObject
        // An absent or unknown fn name gives null from enumOrNull, and the whole definition is
        // refused.
        Measure(obj.str("fn").enumOrNull<Fn>() ?: throw IllegalArgumentException("A total without its function."), obj.strOrNull("path"))
    }
    // Only a whole page size is kept; anything missing or not on offer opens at the default.
    val pageSize = shape.strOrNull("pageSize")?.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt()
    val where = shape.array("where").map { element ->
        val obj = element as JsonObject
        Condition(
            path = obj.str("path"),
            op = obj.str("op").enumOrNull<Operator>() ?: throw IllegalArgumentException("A condition without its comparison."),
            values = obj.array("values").map { it.str() },
            within = obj.obj("within")?.let { w ->
                Within(w.int("last"), w.int("next"), w.str("unit").enumOrNull<DateUnit>(), w.str("period").enumOrNull<Period>())
            },
            labels = obj.arrayOrNull("labels")?.map { it.str() },
        )
    }
    return Draft(
        table = shape.str("table"),
        include = shape.array("include").map { it.str() },
        columns = shape.array("columns").map { it.str() },
        where = where,
        summarise = groupBy.isNotEmpty() || measures.isNotEmpty(),
        groupBy = groupBy,
        measures = measures,
        orderBy = shape.array("orderBy").map { element ->
            val obj = element as JsonObject
            Order(
                path = obj.strOrNull("path"),
                bucket = obj.str("bucket").enumOrNull<Bucket>(),
                fn = obj.str("fn").enumOrNull<Fn>(),
                direction = obj.str("direction").enumOrNull<Direction>() ?: Direction.ASC,
            )
        },
        pageSize = pageSize?.takeIf { it in PAGE_SIZES } ?: DEFAULT_PAGE_SIZE,
    )
}

/** Matches a stored name against the constants of an enum, or null when none has it. */
private inline fun <reified E : Enum<E>> String?.enumOrNull(): E? =
    if (this == null) null else enumValues<E>().firstOrNull { it.name == this }

private fun strings(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

private fun conditionJson(condition: Condition): JsonObject = buildJsonObject {
    put("path", condition.path)
    put("op", condition.op.name)
    // Values are dropped for operators that take none, even when the draft still holds some from
    // an earlier choice.
    val values = if (condition.op == Operator.WITHIN || condition.op == Operator.EMPTY || condition.op == Operator.NOT_EMPTY) {
        emptyList()
    } else {
        // Trimming matches isComplete, which judges a value by its non-blank content.
        condition.values.map { it.trim() }
    }
    put("values", strings(values))
    if (condition.op == Operator.WITHIN && condition.within != null) {
        put("within", withinJson(condition.within))
    }
}

private fun withinJson(within: Within): JsonObject = buildJsonObject {
    within.last?.let { put("last", it) }
    within.next?.let { put("next", it) }
    within.unit?.let { put("unit", it.name) }
    within.period?.let { put("period", it.name) }
}

private fun groupJson(group: Group): JsonObject = buildJsonObject {
    put("path", group.path)
    group.bucket?.let { put("bucket", it.name) }
}

private fun measureJson(measure: Measure): JsonObject = buildJsonObject {
    put("fn", measure.fn.name)
    measure.path?.let { put("path", it) }
}

private fun orderJson(order: Order): JsonObject = buildJsonObject {
    put("direction", order.direction.name)
    order.path?.let { put("path", it) }
    order.bucket?.let { put("bucket", it.name) }
    order.fn?.let { put("fn", it.name) }
}

// --- reading a stored definition back --------------------------------------------------------

/** A string off a parsed element, or null when it is absent or JSON null. */
private fun JsonElement?.strOrNull(): String? =
    if (this == null || this is JsonNull) null else (this as? JsonPrimitive)?.contentOrNull ?: this.toString()

/**
 * Absent and JSON null both become an empty string, so required string fields never fail here.
 */
private fun JsonElement?.str(): String = strOrNull().orEmpty()

private fun JsonObject.str(key: String): String = this[key].str()

private fun JsonObject.strOrNull(key: String): String? = this[key].strOrNull()

/**
 * A non-numeric value gives null rather than an error.
 */
private fun JsonObject.int(key: String): Int? = this[key].strOrNull()?.toDoubleOrNull()?.toInt()

private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonObject.array(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

/** Null where the key is absent, so an absent `labels` stays null and a present one survives. */
private fun JsonObject.arrayOrNull(key: String): List<JsonElement>? = (this[key] as? JsonArray)

// --- operators → words -----------------------------------------------------------------------

private val EMPTY_CHOICES = listOf(
    OperatorChoice("EMPTY", "is empty", Operator.EMPTY),
    OperatorChoice("NOT_EMPTY", "is not empty", Operator.NOT_EMPTY),
)

/**
 * The operators the builder offers for a kind of column, in the words people already use. What is
 * offered is dictated by the kind, so the builder can never ask of a field something it cannot do.
 */
fun operatorChoices(kind: ScoutKind): List<OperatorChoice> = when (kind) {
    ScoutKind.TEXT -> listOf(
        OperatorChoice("CONTAINS", "contains", Operator.CONTAINS),
        OperatorChoice("EQ", "is", Operator.EQ),
        OperatorChoice("NE", "is not", Operator.NE),
        OperatorChoice("STARTS_WITH", "starts with", Operator.STARTS_WITH),
        OperatorChoice("ENDS_WITH", "ends with", Operator.ENDS_WITH),
        OperatorChoice("IN", "is one of", Operator.IN),
    ) + EMPTY_CHOICES
    ScoutKind.NUMBER -> listOf(
        OperatorChoice("EQ", "=", Operator.EQ),
        OperatorChoice("NE", "≠", Operator.NE),
        OperatorChoice("GT", ">", Operator.GT),
        OperatorChoice("GTE", "≥", Operator.GTE),
        OperatorChoice("LT", "<", Operator.LT),
        OperatorChoice("LTE", "≤", Operator.LTE),
        OperatorChoice("BETWEEN", "is between", Operator.BETWEEN),
    ) + EMPTY_CHOICES
    ScoutKind.DATE, ScoutKind.DATETIME -> listOf(
        OperatorChoice("WITHIN_LAST", "is in the last", Operator.WITHIN, WithinChoice.LAST),
        OperatorChoice("WITHIN_PERIOD", "is in", Operator.WITHIN, WithinChoice.PERIOD),
        OperatorChoice("WITHIN_NEXT", "is in the next", Operator.WITHIN, WithinChoice.NEXT),
        OperatorChoice("EQ", "is on", Operator.EQ),
        OperatorChoice("LT", "is before", Operator.LT),
        OperatorChoice("GT", "is after", Operator.GT),
        OperatorChoice("GTE", "is on or after", Operator.GTE),
        OperatorChoice("LTE", "is on or before", Operator.LTE),
        OperatorChoice("BETWEEN", "is between", Operator.BETWEEN),
    ) + EMPTY_CHOICES
    // Is yes / is no carry the value they stand for, so the person picks a word and never sees `true`.
    ScoutKind.BOOLEAN -> listOf(
        OperatorChoice("YES", "is yes", Operator.EQ, value = "true"),
        OperatorChoice("NO", "is no", Operator.EQ, value = "false"),
    ) + EMPTY_CHOICES
    ScoutKind.ENUM -> listOf(
        OperatorChoice("IN", "is one of", Operator.IN),
        OperatorChoice("NOT_IN", "is not one of", Operator.NOT_IN),
    ) + EMPTY_CHOICES
    ScoutKind.ROW -> listOf(
        OperatorChoice("EQ", "is", Operator.EQ),
        OperatorChoice("NE", "is not", Operator.NE),
    ) + EMPTY_CHOICES
    ScoutKind.LIST -> listOf(
        OperatorChoice("NOT_EMPTY", "has some", Operator.NOT_EMPTY),
        OperatorChoice("EMPTY", "has none", Operator.EMPTY),
    )
}

/** The offered choice a condition already stands for, so the builder can show which word is in use. */
fun choiceOf(condition: Condition, choices: List<OperatorChoice>): OperatorChoice? =
    choices.firstOrNull { choice ->
        if (choice.op != condition.op) return@firstOrNull false
        // For a within choice only the matching field decides. When a condition has both last and
        // next set, the LAST choice wins because it is offered first.
        if (choice.within != null) {
            val within = condition.within
            return@firstOrNull when (choice.within) {
                WithinChoice.PERIOD -> within?.period != null
                WithinChoice.LAST -> within?.last != null
                WithinChoice.NEXT -> within?.next != null
            }
        }
        // A choice with a fixed value, such as "is yes", matches only when the first value equals
        // it. A choice without one matches any value.
        choice.value == null || condition.values.firstOrNull() == choice.value
    }

// --- labels ----------------------------------------------------------------------------------

val FUNCTIONS = listOf(
    Fn.COUNT to "Count",
    Fn.SUM to "Sum",
    Fn.AVG to "Average",
    Fn.MIN to "Lowest",
    Fn.MAX to "Highest",
)

val BUCKETS = listOf(
    Bucket.DAY to "day",
    Bucket.WEEK to "week",
    Bucket.MONTH to "month",
    Bucket.QUARTER to "quarter",
    Bucket.YEAR to "year",
)

val UNITS = listOf(
    UnitWords(DateUnit.DAY, "day", "days"),
    UnitWords(DateUnit.WEEK, "week", "weeks"),
    UnitWords(DateUnit.MONTH, "month", "months"),
    UnitWords(DateUnit.YEAR, "year", "years"),
)

val PERIODS: List<Pair<Period, String>> = listOf(
    Period.TODAY to "today",
    Period.YESTERDAY to "yesterday",
    Period.THIS_WEEK to "this week",
    Period.LAST_WEEK to "last week",
    Period.THIS_MONTH to "this month",
    Period.LAST_MONTH to "last month",
    Period.THIS_QUARTER to "this quarter",
    Period.LAST_QUARTER to "last quarter",
    Period.THIS_YEAR to "this year",
    Period.LAST_YEAR to "last year",
)

private fun fnLabel(fn: Fn): String = FUNCTIONS.firstOrNull { it.first == fn }?.second ?: fn.name

fun bucketLabel(bucket: Bucket): String = BUCKETS.firstOrNull { it.first == bucket }?.second ?: bucket.name

fun periodLabel(period: Period): String = PERIODS.firstOrNull { it.first == period }?.second ?: period.name

/** "Sum of Total spent". A bare count has no field under it. */
fun measureLabel(catalogue: ScoutCatalogue, table: String, measure: Measure): String {
    // Any total without a field reads as "Count", whatever its function.
    val path = measure.path ?: return "Count"
    return fnLabel(measure.fn) + " of " + catalogue.pathLabel(table, path)
}

/** "Person (quarter)". Grouping by a date clause names the cut as well as the field. */
fun groupLabel(catalogue: ScoutCatalogue, table: String, group: Group): String {
    val label = catalogue.pathLabel(table, group.path)
    val bucket = group.bucket ?: return label
    return label + " (${bucketLabel(bucket)})"
}

/**
 * A column heading for one key of a result row: a total's `FN:path`, a bucketed group's
 * `path@BUCKET`, or a plain path.
 */
fun resultLabel(catalogue: ScoutCatalogue, table: String, key: String): String {
    // The regex admits only the five function names, so Fn.valueOf cannot throw. "COUNT:" has an
    // empty path and reads as a bare count.
    MEASURE_KEY.matchEntire(key)?.let { match ->
        val fn = Fn.valueOf(match.groupValues[1])
        return measureLabel(catalogue, table, Measure(fn, match.groupValues[2].ifEmpty { null }))
    }
    val at = key.indexOf('@')
    // at > 0 treats a key that starts with '@', or has none, as a plain path. Only the first '@'
    // splits the key. An unknown bucket suffix falls through, and the whole key is read as a path.
    if (at > 0) {
        Bucket.entries.firstOrNull { it.name == key.substring(at + 1) }?.let { bucket ->
            return groupLabel(catalogue, table, Group(key.substring(0, at), bucket))
        }
    }
    return catalogue.pathLabel(table, key)
}

private val MEASURE_KEY = Regex("""^(COUNT|SUM|AVG|MIN|MAX):(.*)$""")

/** "Assigned to", "Assigned to or Owner", "Assigned to, Owner and Project". */
private fun joinWords(parts: List<String>, last: String = "and"): String = when {
    parts.isEmpty() -> ""
    parts.size == 1 -> parts[0]
    else -> parts.dropLast(1).joinToString(", ") + " $last " + parts.last()
}

/** The kind that dictates which operators a column offers — a row and a list are separate questions here. */
fun subjectKind(catalogue: ScoutCatalogue, draft: Draft, path: String): ScoutKind {
    catalogue.column(draft, path)?.kind?.let { return it }
    // A path that is neither a column nor a many-link reads as a single row.
    return if (catalogue.linkChoices(draft).firstOrNull { it.path == path }?.many == true) ScoutKind.LIST else ScoutKind.ROW
}

// --- the reading -----------------------------------------------------------------------------

/**
 * One condition in the builder's own words. The catalogue is what makes this honest: "Status is
 * one of OPEN" from a bare code has to be "Status is one of Open" when the column knows what OPEN
 * means, and a stored label is used first where the condition carries one.
 */
fun conditionWords(catalogue: ScoutCatalogue, draft: Draft, condition: Condition): String {
    val subject = catalogue.pathLabel(draft.table, condition.path)
    val column = catalogue.column(draft, condition.path)
    val choice = choiceOf(condition, operatorChoices(subjectKind(catalogue, draft, condition.path)))
    val verb = choice?.label ?: condition.op.name.lowercase()

    return when (condition.op) {
        Operator.EMPTY, Operator.NOT_EMPTY -> "$subject $verb"
        Operator.WITHIN -> {
            val within = condition.within ?: Within()
            within.period?.let { "$subject is in ${periodLabel(it)}" } ?: run {
                // A missing size reads as 0. Only a size of exactly 1 takes the singular unit: 1
                // gives "day", 0 or 3 give "days".
                val size = within.last ?: within.next ?: 0
                val words = UNITS.firstOrNull { it.value == within.unit }
                val unit = if (size == 1) words?.one else words?.many
                "$subject $verb $size ${unit ?: ""}"
            }
        }
        Operator.BETWEEN -> {
            // The index picks the matching label, so the low value uses labels[0] and the high
            // value uses labels[1].
            val low = shownValue(condition, column, condition.values.getOrNull(0).orEmpty(), 0)
            val high = shownValue(condition, column, condition.values.getOrNull(1).orEmpty(), 1)
            "$subject is between $low and $high"
        }
        Operator.IN, Operator.NOT_IN -> {
            val shown = condition.values.mapIndexed { index, value -> shownValue(condition, column, value.trim(), index) }
            "$subject $verb ${joinWords(shown, "or")}"
        }
        // A choice that carries its own value reads as the verb alone.
        else -> if (choice?.value != null) "$subject $verb" else "$subject $verb ${shownValue(condition, column, condition.values.getOrNull(0).orEmpty(), 0)}"
    }
}

/** What a chosen value reads as — its label when the value carries one, its own words otherwise. */
private fun shownValue(condition: Condition, column: ColumnChoice?, value: String, index: Int): String {
    // A stored label wins over the column's option label, which wins over the raw value.
    condition.labels?.getOrNull(index)?.let { return it }
    column?.options?.firstOrNull { it.value == value }?.let { return it.label }
    return value
}

/** The whole draft as one sentence. */
fun describe(catalogue: ScoutCatalogue, draft: Draft): String {
    if (draft.table.isEmpty()) return "Choose a table to start."
    val node = catalogue.node(draft.table)
    // A table missing from the catalogue is named by its own table name.
    var sentence = node?.plural ?: draft.table

    if (draft.include.isNotEmpty()) {
        val links = draft.include.map { catalogue.linkLabel(draft.table, it) }
        sentence += " with their " + joinWords(links)
    }
    val where = draft.where.filter { isComplete(it) }.map { conditionWords(catalogue, draft, it) }
    if (where.isNotEmpty()) sentence += ", where " + joinWords(where)

    if (draft.summarise) {
        val groups = draft.groupBy.map { groupLabel(catalogue, draft.table, it) }
        val measures = joinWords(effectiveMeasures(draft).map { measureLabel(catalogue, draft.table, it) })
        // Measures are never empty here, because effectiveMeasures supplies COUNT.
        sentence += if (groups.isEmpty()) {
            ", in total: $measures"
        } else {
            ", grouped by " + joinWords(groups) + ": $measures"
        }
    } else if (draft.columns.isNotEmpty()) {
        sentence += ", showing " + joinWords(draft.columns.map { catalogue.pathLabel(draft.table, it) })
    }

    val order = usableOrder(draft).map { ordering ->
        val label = when {
            ordering.fn != null -> measureLabel(catalogue, draft.table, Measure(ordering.fn, ordering.path))
            // usableOrder kept this order only by matching a group, so its path is non-null.
            ordering.bucket != null -> groupLabel(catalogue, draft.table, Group(ordering.path!!, ordering.bucket))
            else -> catalogue.pathLabel(draft.table, ordering.path!!)
        }
        "$label (${if (ordering.direction == Direction.DESC) "highest first" else "lowest first"})"
    }
    // "then" reads sorts in order of precedence, as in "Name (lowest first) then Date (highest
    // first)".
    if (order.isNotEmpty()) sentence += ", sorted by " + joinWords(order, "then")

    return "$sentence."
}

/**
 * The columns a freshly opened draft shows: the entity's own, its declared list view when it has
 * one, never more than six.
 */
fun startingColumns(catalogue: ScoutCatalogue, entity: String): List<String> {
    val available = catalogue.columns(entity, "").map { it.path }
    // List-view columns that the entity no longer has are dropped.
    val chosen = catalogue.node(entity)?.listColumns?.filter { it in available } ?: emptyList()
    // When no declared column survives, the first six available columns are used instead.
    return (chosen.ifEmpty { available }).take(6)
}
