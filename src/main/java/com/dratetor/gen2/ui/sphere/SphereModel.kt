package com.dratetor.gen2.ui.sphere

import com.dratetor.gen2.ui.crud.at
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The tenant root's id on its layer. */
internal const val HUB = "#hub"

/** Rows asked for per inline link table. */
internal const val INLINE_ROWS = 30

/** Page sizes offered by the table editor. */
internal val PAGE_SIZES = listOf(12, 24, 30, 48, 96)

internal const val PAGE_SIZE = 30

/** Columns the caller holds every code for. */
internal fun readable(columns: List<SphereColumn>, held: Set<String>): List<SphereColumn> =
    columns.filter { it.codes.all(held::contains) }

/** The paths a node selects: its readable text and caption, and its status. */
internal fun nodePaths(type: SphereNodeType, held: Set<String>): List<String> = buildList {
    (readable(type.text, held) + readable(type.caption, held)).forEach { addAll(it.paths) }
    // The status path is added without any held-code check.
    type.status?.let { add(it) }
}.distinct()

// ── Values ─────────────────────────────────────────────────────────────────

/** A GraphQL scalar, rendered for the eye. */
internal fun formatValue(value: JsonElement?, format: SphereFormat): String {
    // Null, JSON null, a null primitive and empty text all render as "".
    if (value == null || value == JsonNull) return ""
    val raw = when (value) {
        is JsonPrimitive -> value.contentOrNull ?: return ""
        else -> value.toString()
    }
    if (raw == "") return ""
    return when (format) {
        SphereFormat.NUMBER -> localeText(raw, LocaleKind.NUMBER)
        // Only the exact text "true" reads Yes. Anything else, "TRUE" included, reads No.
        SphereFormat.BOOLEAN -> if (raw == "true") "Yes" else "No"
        SphereFormat.DATE -> localeText(raw, LocaleKind.DATE)
        SphereFormat.DATETIME -> localeText(raw, LocaleKind.DATETIME)
        SphereFormat.ENUM -> humanize(raw)
        SphereFormat.TEXT -> raw
    }
}

/**
 * For example, "ON_HOLD" becomes "On hold".
 */
internal fun humanize(value: String): String =
    value.replace('_', ' ').trim().lowercase().replaceFirstChar { it.uppercase() }

/** A column reads as its paths joined: `value uom` is "1800 ft". */
internal fun columnText(column: SphereColumn, row: JsonObject): String =
    column.paths.map { formatValue(at(row, it), column.format).trim() }
        .filter(String::isNotEmpty)
        .joinToString(" ")

/**
 * A missing or non-primitive pid gives "".
 */
private fun idOf(row: JsonObject): String = (row["pid"] as? JsonPrimitive)?.contentOrNull ?: ""

/** A node's headline: its readable text, else the type's label with the id's tail, else the label. */
internal fun nodeText(type: SphereNodeType, row: JsonObject, held: Set<String>): String {
    val headline = readable(type.text, held)
        .map { columnText(it, row) }.filter(String::isNotEmpty).joinToString(" ")
    if (headline.isNotEmpty()) return headline
    val id = idOf(row)
    // For example, the id "a1b2c3d4e5" gives "Label …c3d4e5".
    return if (id.isNotEmpty()) "${type.label} …${id.takeLast(6)}" else type.label
}

/**
 * The small line under a node: its readable caption columns, less the one
 * named [skip]; numbers and booleans carry their column's label.
 */
internal fun nodeCaption(type: SphereNodeType, row: JsonObject, held: Set<String>, skip: String? = null): String =
    readable(type.caption, held)
        .filter { skip == null || it.name != skip }
        .map {
            val value = columnText(it, row)
            // Empty values stay empty and are filtered out, so a label never appears alone.
            if (value.isEmpty()) value
            else if (it.format == SphereFormat.NUMBER || it.format == SphereFormat.BOOLEAN) "${it.label} $value" else value
        }
        .filter(String::isNotEmpty)
        .joinToString(" · ")

/** The row's status value, when the type has one and it is not empty. */
internal fun nodeStatus(type: SphereNodeType, row: JsonObject): String? =
    type.status?.let { (row[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty) }

// ── GraphQL ────────────────────────────────────────────────────────────────

/**
 * A flat list of dotted paths rendered as GraphQL selections, one sub-selection
 * per distinct head.
 */
internal fun selectionOf(paths: List<String>, indent: String): String {
    val root = Tree()
    for (path in paths) {
        val segments = path.split('.')
        var at = root
        segments.forEachIndexed { i, segment ->
            if (i == segments.lastIndex) {
                // A leaf never overwrites a subtree already built for the same name. When the leaf
                // comes first, getOrPut treats its null as absent and replaces it with a subtree.
                // So with both "a" and "a.b", "a" always renders as a selection.
                if (segment !in at.children) at.children[segment] = null
            } else {
                at = at.children.getOrPut(segment) { Tree() }!!
            }
        }
    }
    return render(root, indent)
}

private fun render(tree: Tree, indent: String): String {
    val lines = ArrayList<String>()
    // pid is always selected first. Any path named pid is skipped below so it is never selected
    // twice, and any sub-selection under pid is dropped.
    lines += "${indent}pid"
    for ((name, below) in tree.children) {
        if (name == "pid") continue
        if (below == null) lines += "$indent$name"
        else {
            lines += "$indent$name {"
            lines += render(below, "$indent  ")
            lines += "$indent}"
        }
    }
    return lines.joinToString("\n")
}

/** The links on an entity the caller may read. */
internal fun readableLinks(sphere: SphereSpec, type: SphereNodeType, held: Set<String>): List<SphereLink> =
    type.links.filter { link -> sphere.nodes[link.target]?.read?.let(held::contains) == true }

/**
 * The tenant query: its root record, when readable and a code is given, and
 * each offered table's total. Null when there is nothing to ask.
 */
internal fun tenantRead(
    sphere: SphereSpec,
    tables: List<String>,
    held: Set<String>,
    tenantCode: String,
): SphereRead? {
    val root = sphere.nodes[sphere.root]
    val rootCode = sphere.rootLookup
    // The root record is asked for only when the lookup field exists, the root node exists, its
    // read code is held and a tenant code is given.
    val readsRoot = rootCode != null && root != null && root.read in held && tenantCode != ""

    val declared = LinkedHashMap<String, String>()
    var needsTenant = false
    // Alias by position so two tables sharing a field name never collide.
    // Only the total is asked for (limit 0), never a page of rows.
    val slices = tables.mapIndexedNotNull { i, entity ->
        val type = sphere.nodes[entity] ?: return@mapIndexedNotNull null
        val slice = type.paged ?: return@mapIndexedNotNull null
        // The alias uses the position in tables, so tables that are skipped leave gaps, as in t0
        // then t2. Read each result back through declared rather than by counting.
        val alias = "t$i"
        declared[entity] = alias
        val tenant = if (slice.requiresTenantCode) ", tenantCode: \$tenantCode" else ""
        needsTenant = needsTenant || slice.requiresTenantCode
        "  $alias: ${slice.field}(${slice.argName}: { limit: 0$tenant }) {\n" +
            "    totalRows\n" +
            "  }"
    }
    // With no root to read and no paged table, no query is built.
    if (!readsRoot && slices.isEmpty()) return null

    val parts = ArrayList<String>()
    if (readsRoot) {
        // readsRoot has already proved root is non-null.
        val head = root!!
        val paths = readable(head.text + head.caption + head.details, held)
            .flatMap { it.paths } + listOfNotNull(head.status)
        parts += "  root: $rootCode(code: \$code) {\n${selectionOf(paths.distinct(), "    ")}\n  }"
    }
    parts += slices
    val variables = listOfNotNull(
        if (readsRoot) "\$code: String!" else null,
        if (needsTenant) "\$tenantCode: String" else null,
    )
    // GraphQL does not allow an empty variable list, so the parentheses appear only when some
    // variable is declared.
    val header = variables.takeIf(List<*>::isNotEmpty)
        ?.joinToString(", ")
        ?.let { "query SphereTenant($it)" } ?: "query SphereTenant"
    return SphereRead(
        "$header {\n${parts.joinToString("\n")}\n}",
        buildJsonObject { if (readsRoot) put("code", tenantCode); if (needsTenant) put("tenantCode", tenantCode) },
        declared,
        readsRoot,
    )
}

/** The paged table-view query for one node. */
internal fun rowsDocument(type: SphereNodeType, held: Set<String>): String? {
    val slice = type.paged ?: return null
    return "query SphereRows(\$${slice.argName}: ${slice.argType}) {\n" +
        "  ${slice.field}(${slice.argName}: \$${slice.argName}) {\n" +
        "    totalRows\n" +
        "    rows {\n${selectionOf(nodePaths(type, held), "      ")}\n    }\n" +
        "  }\n}"
}

/**
 * The query behind a row's links: the row itself with each to-one link's
 * selection, and each to-many link with a paged target as its own slice,
 * aliased `c0`, `c1`, ….
 */
internal fun linksRead(
    sphere: SphereSpec,
    type: SphereNodeType,
    links: List<SphereLink>,
    held: Set<String>,
    pid: String,
    tenantCode: String,
    inline: Int,
): SphereRead {
    val declared = mutableListOf("\$${type.idArg}: ID!")
    val aliases = LinkedHashMap<String, String>()
    // Single-valued links arrive on their own field of the row, in one selection.
    val single = links.filter { !it.many }
        .map { link ->
            val leaf = sphere.nodes.getValue(link.target)
            "    ${link.field} {\n${selectionOf(nodePaths(leaf, held), "      ")}\n    }"
        }
    // With no to-one links, the row selects only pid.
    val selection = if (single.isEmpty()) "" else "\n" + single.joinToString("\n")
    val parts = mutableListOf("  ${type.singleField}(${type.idArg}: \$${type.idArg}) {\n    pid$selection\n  }")
    // To-many links get a slice only when they have a member field and a paged target. Other
    // to-many links are not queried.
    val slices = links.filter { it.many && it.member != null && sphere.nodes[it.target]?.paged != null }
    val variables = buildJsonObject {
        put(type.idArg, pid)
        slices.forEachIndexed { i, link ->
            val leaf = sphere.nodes.getValue(link.target)
            val paged = leaf.paged!!
            val alias = "c$i"
            // Results for a link are found under its alias, keyed by the link's field.
            aliases[link.field] = alias
            declared += "\$$alias: ${paged.argType}"
            putJsonObject(alias) {
                if (paged.requiresTenantCode) put("tenantCode", tenantCode)
                // Limits the target's rows to those whose member field points at this pid.
                putJsonObject("linkedTo") { put("field", link.member); put("pid", pid) }
                put("limit", inline)
            }
            parts += "  $alias: ${paged.field}(${paged.argName}: \$$alias) {\n" +
                "    totalRows\n" +
                "    rows {\n${selectionOf(nodePaths(leaf, held), "      ")}\n    }\n" +
                "  }"
        }
    }
    return SphereRead(
        "query SphereLinks(${declared.joinToString(", ")}) {\n${parts.joinToString("\n")}\n}",
        variables,
        aliases,
    )
}

/** The details query: every readable column's paths and the node's own. */
internal fun detailsDocument(type: SphereNodeType, held: Set<String>): String {
    val paths = (readable(type.text + type.caption + type.details, held)
        .flatMap { it.paths } + nodePaths(type, held)).distinct()
    return "query SphereDetails(\$${type.idArg}: ID!) {\n" +
        "  ${type.singleField}(${type.idArg}: \$${type.idArg}) {\n" +
        selectionOf(paths, "    ") + "\n  }\n}"
}

// ── Request ────────────────────────────────────────────────────────────────

/**
 * A table's request variables, built from the query the user set: a page
 * window, a search, and a sort and filters over only the fields the type's
 * paging offers.
 */
internal fun searchRequest(
    type: SphereNodeType,
    query: TableQuery,
    tenantCode: String,
    linked: LinkedRows? = null,
): JsonObject {
    // Callers must pass a paged type, or this throws.
    val slice = type.paged!!
    // The user's sort field must be mapped in orderBy. An unmapped sort sends no orderBy at all.
    val sort = query.sort?.let { slice.orderBy[it.field] }
    // Filters on fields the paging does not offer, and filters with blank values, are dropped.
    val filters = query.filters.filter { slice.filterBy[it.field] != null && it.value.trim() != "" }
    return buildJsonObject {
        put("limit", query.size)
        // For example, page 2 at size 30 gives offset 60.
        put("offset", query.page * query.size)
        if (linked != null)
            putJsonObject("linkedTo") { put("field", linked.member); put("pid", linked.pid) }
        if (query.search.trim() != "") {
            put("searchTerm", query.search.trim())
            // Exact match only applies to a search term.
            put("matchExact", query.exact)
        }
        if (query.sort != null && sort != null)
            putJsonArray("orderBy") {
                add(buildJsonObject {
                    put("field", sort)
                    put("direction", if (query.sort!!.descending) "DESC" else "ASC")
                })
            }
        if (filters.isNotEmpty())
            putJsonArray("filters") {
                for (f in filters) add(buildJsonObject {
                    put("field", slice.filterBy.getValue(f.field))
                    put("value", f.value.trim())
                    put("operator", f.operator.name)
                })
            }
        if (slice.requiresTenantCode) put("tenantCode", tenantCode)
    }
}

// ── Color ──────────────────────────────────────────────────────────────────

private fun parseHex(hex: String): IntArray? {
    // Only the six-digit form is accepted, with or without '#'. Three-digit shorthand yields null.
    val m = Regex("^#?([0-9a-fA-F]{6})$").matchEntire(hex.trim()) ?: return null
    val n = m.groupValues[1].toInt(16)
    // Splits the 24-bit value into channels: "#336699" gives 51, 102, 153.
    return intArrayOf((n shr 16) and 255, (n shr 8) and 255, n and 255)
}

private fun toHsl(hex: String): Hsl {
    // A colour that is not six hex digits falls back to mid grey, 128 128 128.
    val (r1, g1, b1) = (parseHex(hex) ?: intArrayOf(128, 128, 128)).map { it / 255.0 }
    val max = maxOf(r1, g1, b1); val min = minOf(r1, g1, b1)
    val l = (max + min) / 2
    if (max == min) return Hsl(0.0, 0.0, l)
    val d = max - min
    val s = d / (if (l > 0.5) 2 - max - min else max + min)
    val h = when (max) {
        // Adding 6 when g < b keeps a red-sector hue non-negative, so the division by 6 yields 0
        // to 1.
        r1 -> (g1 - b1) / d + (if (g1 < b1) 6 else 0)
        g1 -> (b1 - r1) / d + 2
        else -> (r1 - g1) / d + 4
    } / 6
    return Hsl(h, s, l)
}

private fun toHex(c: Hsl): String {
    val q = if (c.l < 0.5) c.l * (1 + c.s) else c.l + c.s - c.l * c.s
    val p = 2 * c.l - q
    fun channel(p: Double, q: Double, tIn: Double): Double {
        // Wraps the hue offsets of ±1/3 back into 0 to 1.
        val t = when { tIn < 0 -> tIn + 1; tIn > 1 -> tIn - 1; else -> tIn }
        return when {
            t < 1 / 6.0 -> p + (q - p) * 6 * t
            t < 0.5 -> q
            t < 2 / 3.0 -> p + (q - p) * (2 / 3.0 - t) * 6
            else -> p
        }
    }
    // Clamps to 0 to 1, scales to 0 to 255 and pads to two hex digits.
    fun hex(v: Double) = minOf(1.0, maxOf(0.0, v)).times(255).roundToInt().toString(16).padStart(2, '0')
    return "#" + hex(channel(p, q, c.h + 1 / 3.0)) + hex(channel(p, q, c.h)) + hex(channel(p, q, c.h - 1 / 3.0))
}

/** The vivid target color, retuned for legibility in the active theme. */
internal fun tableColor(hex: String, dark: Boolean): String {
    val c = toHsl(hex)
    // In the dark theme, saturation is at least 0.72 and lightness lies within 0.58 to 0.68. In
    // the light theme, saturation lies within 0.62 to 0.8, and lightness is scaled by 0.7 and then
    // held within 0.30 to 0.40. For example, 0.5 becomes 0.35.
    return if (dark) toHex(Hsl(c.h, maxOf(c.s, 0.72), minOf(maxOf(c.l, 0.58), 0.68)))
    else toHex(Hsl(c.h, minOf(maxOf(c.s, 0.62), 0.8), minOf(maxOf(c.l * 0.7, 0.30), 0.40)))
}

/**
 * The table colour washed out by [amount] (0 keeps it, 1 leaves the page's own tone): lightness
 * moves toward the background (white in the light theme, near-black in the dark one) and
 * saturation falls by the same share, as for a hidden link group's swatch.
 */
internal fun lightenColor(hex: String, amount: Float, dark: Boolean): String {
    val c = toHsl(tableColor(hex, dark))
    val share = minOf(1.0, maxOf(0.0, amount.toDouble()))
    val toward = if (dark) 0.15 else 1.0
    return toHex(Hsl(c.h, c.s * (1 - share), c.l + (toward - c.l) * share))
}

// ── Status tone ────────────────────────────────────────────────────────────

/** Status words and the tone they take; a word takes the first tone that matches it. */
private val TONES: List<Pair<StatusTone, Regex>> = listOf(
    StatusTone.GOOD to Regex("^(ACTIVE|OPEN|OPENED|ISSUED|POSTED|PAID|COMPLETE|COMPLETED|APPROVED|ACCEPTED|CONFIRMED|DELIVERED|RECEIVED|INVOICED|CONVERTED|READY|DONE|VALID|YES)$"),
    StatusTone.WAITING to Regex("^(DRAFT|PENDING|NEW|QUOTED|AWAITING|PARTIAL|PARTIALLY_\\w+|ON_HOLD|WAITING|IN_PROGRESS|PROCESSING|SENT)$"),
    StatusTone.STOPPED to Regex("^(SUSPENDED|CANCEL|CANCELLED|CANCELED|USER_CANCELLED|REJECTED|REVOKED|VOID|VOIDED|DELETED|OVERDUE|FAILED|DECLINED|BLOCKED|NO)$"),
    StatusTone.AWAY to Regex("^(ARCHIVED|CLOSED|INACTIVE|EXPIRED|RETIRED)$"),
)

/**
 * Matching is case-insensitive by uppercasing first, so "active" is GOOD. Null or an unmatched
 * word is NEUTRAL. The patterns are anchored, so PARTIALLY_PAID misses GOOD and lands on WAITING.
 */
internal fun statusTone(value: String?): StatusTone =
    value?.uppercase()?.let { word -> TONES.firstOrNull { word.matches(it.second) }?.first }
        ?: StatusTone.NEUTRAL

internal fun toneColor(tone: StatusTone, dark: Boolean): String = when (tone) {
    StatusTone.GOOD -> if (dark) "#34d399" else "#047857"
    StatusTone.WAITING -> if (dark) "#fbbf24" else "#b45309"
    StatusTone.STOPPED -> if (dark) "#f87171" else "#b91c1c"
    StatusTone.AWAY -> if (dark) "#94a3b8" else "#475569"
    StatusTone.NEUTRAL -> if (dark) "#7dd3fc" else "#0369a1"
}

// ── Layers ─────────────────────────────────────────────────────────────────

/** How wide an inline table fans out, on the canvas. */
internal fun tableSize(count: Int?): Double = 1.05 + log10((count ?: 0) + 1.0) * 0.38

internal fun shownNodes(layer: LayerState): Shown {
    // A table's rows are already the server's page, drawn as they came.
    if (layer.kind == NodeKind.TABLE) return Shown(layer.items, layer.total, layer.query.page * layer.query.size)
    // Tenant tables grouped as `more` wait for showMore; a row's hidden links stay off.
    val term = layer.query.search.trim().lowercase()
    val nodes = layer.items
        .filter { node ->
            if (layer.kind == NodeKind.TENANT && node.group == "more" && !layer.showMore) false
            else if (layer.kind == NodeKind.ROW && node.link != null && node.link in layer.hidden) false
            else term == "" || "${node.text} ${node.caption} ${node.linkLabel ?: ""}".lowercase().contains(term)
        }
        .let { input ->
            if (layer.order == Order.LINKS) input
            else {
                // Z to A reverses the same numeric-aware comparison.
                val direction = if (layer.order == Order.ZA) -1 else 1
                input.sortedWith { a, b -> localeCompareNumeric(a.text, b.text) * direction }
            }
        }
    // Tenant layers are never paged.
    if (layer.kind == NodeKind.TENANT) return Shown(nodes, nodes.size, 0)
    // Clamps a stale page to the last one that has rows, then rounds down to a page boundary. With
    // page 5, size 30 and 40 nodes: min(150, 39) = 39, and 39 / 30 * 30 = 30. With no nodes it
    // starts at 0. A size of 0 would throw here.
    val from = minOf(layer.query.page * layer.query.size, maxOf(0, nodes.size - 1)) / layer.query.size * layer.query.size
    return Shown(nodes.drop(from).take(layer.query.size), nodes.size, from)
}

/** The offered tables, and the `more` tables not already among them. */
internal fun visibleTables(
    sphere: SphereSpec,
    held: Set<String>,
    composites: Collection<String>,
    tables: Collection<String>,
): Pair<List<SphereTable>, List<SphereTable>> {
    fun offered(table: SphereTable): Boolean {
        val type = sphere.nodes[table.entity] ?: return false
        if (type.paged == null || type.read !in held) return false
        // A table is offered when one of its screens is among composites or its entity is named in
        // tables. It must also be paged and readable.
        return table.screens.any(composites::contains) || table.entity in tables
    }
    val primary = sphere.tables.filter(::offered)
    val shown = primary.map(SphereTable::entity).toSet()
    // A table already offered as primary is not repeated among the more tables.
    val more = sphere.more.filter { offered(it) && it.entity !in shown }
    return primary to more
}

/** A row as a node: its text, caption and status, and the link it hangs on, if any. */
internal fun rowNode(
    sphere: SphereSpec,
    type: SphereNodeType,
    entity: String,
    row: JsonObject,
    held: Set<String>,
    key: String,
    link: SphereLink? = null,
    inverse: String? = null,
) = ViewNode(
    key = key,
    kind = NodeKind.ROW,
    entity = entity,
    text = nodeText(type, row, held),
    caption = nodeCaption(type, row, held, skip = inverse ?: link?.inverse),
    status = nodeStatus(type, row),
    color = type.color,
    size = 1.0,
    group = link?.field,
    link = link?.field,
    pid = idOf(row),
    linkLabel = link?.label,
    expandable = readableLinks(sphere, type, held).isNotEmpty(),
)

/** A link's rows as one table node, badged with their count. */
internal fun collectionNode(link: SphereLink, target: SphereNodeType, total: Int, ofPid: String, ofText: String) = ViewNode(
    key = "${link.field}:*",
    kind = NodeKind.TABLE,
    entity = link.target,
    text = link.label,
    caption = "",
    badge = localeText(total.toString(), LocaleKind.COUNT),
    color = target.color,
    size = tableSize(total),
    expandable = true,
    group = link.field,
    link = link.field,
    linkLabel = link.label,
    count = total,
    linked = LinkedRows(
        member = link.member!!, pid = ofPid, of = ofText, inverse = link.inverse,
    ),
)

// ── Keys ───────────────────────────────────────────────────────────────────

/** A layer fetches only when what it must ask for has changed. */
internal fun fetchKey(layer: LayerState, tables: String) = when (layer.kind) {
    NodeKind.TENANT -> "tenant|$tables"
    // Any change to the query's text form, or to the linked member or pid, forces a fetch.
    NodeKind.TABLE -> "table|${layer.entity}|${layer.linked?.member ?: ""}|${layer.linked?.pid ?: ""}|${layer.query}"
    // The query is not part of this key, so a row layer's search and page only filter locally.
    NodeKind.ROW -> "row|${layer.entity}|${layer.pid}"
}

// ── JSON ───────────────────────────────────────────────────────────────────

/** The row's `pid`, or empty. */
internal fun JsonObject.idString(): String = idOf(this)

/** A paged result's rows ([] when absent). */
internal fun JsonElement?.rows(): List<JsonObject> =
    ((this as? JsonObject)?.get("rows") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Its server count (null when absent). */
internal fun JsonElement?.totalRows(): Int? =
    ((this as? JsonObject)?.get("totalRows") as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

// ── Scene JSON ─────────────────────────────────────────────────────────────

internal fun SceneTheme.json(): String = buildJsonObject {
    put("mode", if (dark) "dark" else "light")
    put("background", background)
    put("text", text)
    put("muted", muted)
    put("accent", accent)
    put("accent2", accent2)
    put("font", font)
}.toString()

private fun ViewNode.sceneJson(): JsonObject = buildJsonObject {
    put("key", key)
    put("kind", kind.scene)
    put("text", text)
    put("caption", caption)
    put("color", color)
    // Absent optional fields are left out of the JSON rather than sent as null.
    status?.let { put("status", it) }
    badge?.let { put("badge", it) }
    group?.let { put("group", it) }
    put("size", size)
    put("expandable", expandable)
}

internal fun NodeRef.json(): JsonObject = buildJsonObject {
    put("layerId", layerId)
    put("key", key)
}

internal fun List<SceneLayer>.json(): String = buildJsonArray {
    for (layer in this@json) addJsonObject {
        put("id", layer.id)
        put("hub", layer.hub.sceneJson())
        putJsonArray("nodes") { layer.nodes.forEach { add(it.sceneJson()) } }
        layer.parent?.let { put("parent", it.json()) }
        put("loading", layer.loading)
        layer.expected?.let { put("expected", it) }
    }
}.toString()

/** The canvas's world: one arc per layer, loading and ready layers alike. */
internal fun sceneLayers(trail: List<LayerState>, shown: Map<String, Shown>): List<SceneLayer> =
    trail.map { layer ->
        val page = shown.getValue(layer.id)
        // Ceiling division, floored at one page. For example, 61 rows at size 30 give (61 + 29) /
        // 30 = 3 pages, and 0 rows give 1.
        val pages = maxOf(1, (page.total + layer.query.size - 1) / layer.query.size)
        val caption = when {
            // An error outranks loading, and both outrank the count.
            layer.error != null -> "Could not be read"
            layer.loading -> "Loading…"
            layer.kind == NodeKind.TENANT -> layer.hub.caption
            page.total == 0 -> if (layer.kind == NodeKind.TABLE) "No rows" else "Nothing linked"
            // from is a page boundary, so from 60 at size 30 reads "Page 3".
            pages > 1 -> "Page ${page.from / layer.query.size + 1} of $pages"
            else -> layer.hub.caption
        }
        SceneLayer(layer.id, layer.hub.copy(caption = caption), page.nodes, layer.parent, layer.loading,
            // A table's arc is sized from its known count, capped at one page.
            expected = if (layer.kind == NodeKind.TABLE) layer.hub.count?.let { minOf(it, layer.query.size) } else null)
    }
