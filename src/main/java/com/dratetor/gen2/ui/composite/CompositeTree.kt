package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.lineInput
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.jsNumber
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.format.Formats
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The composite tree over a [NodeSpec]: identity, modes, build, populate, validation. */

/** The record reference a parent sends as `{ pid: <pid> }`. */
fun identity(pid: String): JsonObject = buildJsonObject { put("pid", pid) }

/** A node's behaviour: the mode set for its path, else pick (when offered) or edit for a linked record,
 *  pick for an expanded node, else create when offered and pick otherwise. */
fun effectiveMode(node: NodeSpec, modes: Map<String, NodeMode>, linkedId: String): NodeMode =
    modes[node.path]
        ?: if (linkedId.isNotEmpty()) {
            // A linked record prefers pick when the node offers it, and otherwise is edited in
            // place.
            if (NodeMode.PICK in node.modes) NodeMode.PICK else NodeMode.EDIT
        } else if (node.presentation == Presentation.EXPANDED) {
            // An expanded node defaults to pick even when it offers create; startsRow covers that
            // case.
            NodeMode.PICK
        } else if (NodeMode.CREATE in node.modes) NodeMode.CREATE else NodeMode.PICK

/** Whether a child starts a new row: an expanded node that offers create and has nothing linked. */
fun startsRow(node: NodeSpec, linkedId: String) =
    node.presentation == Presentation.EXPANDED && linkedId.isEmpty() && NodeMode.CREATE in node.modes

/** Whether a node's branch wants filling: the root always does; any other node only when it is not
 *  view-only and its mode is not pick. */
fun isActive(node: NodeSpec, tree: FormTree): Boolean =
    node.path.isEmpty() || (!node.viewOnly &&
        effectiveMode(node, tree.modes, tree.linkedId(node.path)) != NodeMode.PICK)

/** Where the caller lacks a node's write code, that node and its whole subtree become view-only. */
fun restrictToAccess(node: NodeSpec, holds: (node: String) -> Boolean, inherited: Boolean = false): NodeSpec {
    // A node with no write code is never restricted by it; only an explicit false from holds makes
    // it view-only, and that flag then passes to every descendant.
    val viewOnly = inherited || node.viewOnly || node.writeCode?.let(holds) == false
    return node.copy(viewOnly = viewOnly, children = node.children.map { restrictToAccess(it, holds, viewOnly) })
}

/** Every node in the tree, depth-first. */
fun flatten(node: NodeSpec): List<NodeSpec> =
    listOf(node) + node.treeChildren.flatMap(::flatten)

/** The insert payload for one node, or null when nothing draws: a picked node is its `pid` plus its
 *  children's input; an edited node carries its `pid`, echoes its `lck` and flattens its fields; a created
 *  node flattens its fields and children. A reference field carries `{pid}`, other fields a typed value,
 *  and derived fields stay out. The root payload skips the identity. */
fun buildNode(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
    tenant: TenantRef? = null,
): JsonObject? {
    val root = node.path.isEmpty()
    val linkedId = tree.linkedId(node.path)
    // A node the caller reaches only to view adds nothing to the write: a linked record is sent by
    // identity alone, and an unlinked one is not created.
    if (!root && node.viewOnly) return linkedId.takeIf { it.isNotEmpty() }?.let(::identity)
    val mode = if (root) rootMode else effectiveMode(node, tree.modes, linkedId)
    // A picked record is sent by identity plus its children's input. With nothing linked there is
    // nothing to pick, so it is dropped.
    if (!root && mode == NodeMode.PICK) {
        if (linkedId.isEmpty()) return null
        return JsonObject(
            mapOf("pid" to JsonPrimitive(linkedId)) + childInputs(node, tree, rows, rootMode, tenant),
        )
    }
    // An edited node with nothing linked saves no row.
    if (!root && mode == NodeMode.EDIT && linkedId.isEmpty()) return null

    val input = mutableMapOf<String, JsonElement>()
    // The root never carries its own pid here; only a linked non-root edit does.
    if (!root && mode == NodeMode.EDIT) input["pid"] = JsonPrimitive(linkedId)
    // The lock token is echoed only for an edit, and a null token is not sent. For the root this
    // follows rootMode.
    rows[node.path]?.get("lck")?.let { if (mode == NodeMode.EDIT && it !is JsonNull) input["lck"] = it }
    for (field in node.fields) {
        if (field.derived) continue
        val raw = tree.values[field.path]
        if (field.control == Control.REFERENCE) {
            // A blank reference is left out entirely rather than sent as null.
            if (!raw.isNullOrEmpty()) input[field.name] = identity(raw)
            continue
        }
        inputValue(field.control, raw)?.let { input[field.name] = it }
    }
    input += childInputs(node, tree, rows, rootMode, tenant)
    // This check runs before the tenant link is added, so a tenant link on its own never makes a
    // created row.
    if (input.isEmpty()) return null
    // A created tenant-owned record links to the tenant under the tenant's relation.
    if (!root && mode == NodeMode.CREATE && tenant != null && node.tenantOwned) {
        // Added after the emptiness check, so a tenant-owned node builds only when it has input of
        // its own.
        input[tenant.relation] = buildJsonObject { put(tenant.field, tenant.value) }
    }
    return JsonObject(input)
}

/** A node's nested children written into its payload: structural nodes by their own segment, a row set
 *  as a collection of line inputs, a link set as identities; rows that build nothing add nothing. */
private fun childInputs(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
    tenant: TenantRef?,
): Map<String, JsonElement> {
    val out = mutableMapOf<String, JsonElement>()
    for (child in node.treeChildren) {
        buildNode(child, tree, rows, rootMode, tenant)?.let { out[child.segment] = it }
    }
    for (child in node.children.filter { it.presentation == Presentation.LINES }) {
        // An existing row set is written even when it has no rows, as an empty array, which is
        // enough to make the parent build.
        val sublist = tree.lines[child.path] ?: continue
        out[child.segment] = JsonArray(sublist.rows.mapNotNull { lineInput(child, it, tenant) })
    }
    for (child in node.children.filter { it.presentation == Presentation.LINKS }) {
        val sublist = tree.sets[child.path] ?: continue
        // Rows with a missing or blank pid are left out rather than sent as empty identities.
        out[child.segment] =
            JsonArray(sublist.mapNotNull { row -> row.pid()?.takeIf(String::isNotEmpty)?.let(::identity) })
    }
    return out
}

/** Labels of the required data a save would miss: each blank required child that builds nothing, plus
 *  what a built child's own branch still lacks. */
fun missingRequired(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
): List<String> = node.treeChildren.flatMap { child ->
    val built = buildNode(child, tree, rows, rootMode)
    // Built without a tenant. The tenant key is added only after the emptiness check and line
    // arrays are written whatever their rows hold, so leaving it out cannot change whether a child
    // builds.
    when {
        child.required && built == null -> listOf(child.label)
        built != null -> missingRequired(child, tree, rows, rootMode)
        else -> emptyList()
    }
}

/** Fresh create values: every default-seeded field and every defaults-to-user reference, in one map. */
fun createValues(root: NodeSpec, user: CurrentUser, timeZone: String?, at: Long): FormTree {
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    for (node in flatten(root)) {
        for (field in node.fields) {
            val default = field.default
            if (default != null) {
                values[field.path] = Formats.defaultValue(field.control == Control.DATETIME, default, timeZone, at)
            } else if (field.defaultsToUser && user.pid.isNotEmpty()) {
                values[field.path] = user.pid
                labels[field.path] = user.label
            }
        }
    }
    return FormTree(values = values, labels = labels)
}

/** Fill a branch from a loaded record: this node's fields are written from the row, and each tree child
 *  is relinked to its slice of the row. Prefilled values of other nodes survive. */
fun populated(tree: FormTree, node: NodeSpec, row: JsonObject): FormTree {
    val values = tree.values.toMutableMap()
    val labels = tree.labels.toMutableMap()
    fillFields(node, row, values, labels)
    var next = tree.copy(values = values, labels = labels)
    for (child in node.treeChildren) {
        // A missing or non-object slice relinks the child to an empty record, so a link from an
        // earlier record does not survive.
        next = next.relinked(child.path, (row[child.segment] as? JsonObject) ?: JsonObject(emptyMap()))
    }
    return next
}

/** First-load row application: the whole set replaces prefilled values, labels and references, keeping
 *  only the tree's modes. */
fun rootPopulated(tree: FormTree, root: NodeSpec, row: JsonObject): FormTree {
    // Starts empty, so prefilled values and labels from create defaults are discarded.
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    fillFields(root, row, values, labels)
    val links = root.treeChildren.associate { child ->
        child.path to ((row[child.segment] as? JsonObject) ?: JsonObject(emptyMap()))
    }
    return FormTree(values = values, labels = labels, linked = links, modes = tree.modes)
}

/** Write one node's own fields from its record slice: a reference keeps the pid and takes its label
 *  from the loaded related row; any other control stringifies the stored primitive. */
private fun fillFields(
    node: NodeSpec,
    row: JsonObject,
    values: MutableMap<String, String>,
    labels: MutableMap<String, String>,
) {
    for (field in node.fields) {
        val value = row[field.name]
        if (field.control == Control.REFERENCE) {
            val related = value as? JsonObject
            values[field.path] = related?.pid().orEmpty()
            if (related != null) labels[field.path] = rowLabel(related, field.relationship?.displayFields ?: emptyList())
            else labels.remove(field.path)
        } else {
            values[field.path] = controlText(field.control, value)
        }
    }
}

/** A stored value as its control's draft text: a flag by truth; a date cut to the day, a date-time to
 *  the minute; a string as is and any other value through [jsNumber]. */
fun controlText(control: Control, value: JsonElement?): String {
    // A missing value or an object or array reads as unset: false for a flag, empty text
    // otherwise.
    val primitive = value as? JsonPrimitive ?: return if (control == Control.CHECKBOX) "false" else ""
    // JsonNull is itself a JsonPrimitive, so it needs its own check.
    if (primitive is JsonNull) return if (control == Control.CHECKBOX) "false" else ""
    return when (control) {
        Control.CHECKBOX -> (primitive.booleanOrNull == true).toString()
        // Keeps the first 10 characters, the yyyy-mm-dd part of a stored timestamp.
        Control.DATE -> primitive.content.take(10)
        // Keeps the first 16 characters, yyyy-mm-ddThh:mm, dropping seconds and zone.
        Control.DATETIME -> primitive.content.take(16)
        else -> if (primitive.isString) primitive.content else jsNumber(primitive.content)
    }
}

/** A field's value as the payload the server folds: a flag as a boolean, a number control as a whole
 *  number when it parses as one and otherwise as a finite double, everything else as its text; a blank
 *  field or an unparsable number adds nothing. */
fun inputValue(control: Control, raw: String?): JsonElement? {
    // A flag always yields a value, false when blank or unset, so a created node with a checkbox
    // field never builds to null.
    if (control == Control.CHECKBOX) return JsonPrimitive(raw == "true")
    if (raw.isNullOrEmpty()) return null
    if (control != Control.INTEGER && control != Control.DECIMAL) return JsonPrimitive(raw)
    val number = raw.trim()
    // A whole number is tried first so that 3 is sent as 3, not 3.0. 1e3 falls through and is sent
    // as 1000.0, and NaN or Infinity parse as doubles but are dropped as not finite.
    number.toLongOrNull()?.let { return JsonPrimitive(it) }
    return number.toDoubleOrNull()?.takeIf { it.isFinite() }?.let(::JsonPrimitive)
}

/** The rule whose stored value locks the loaded record, or null when it stays editable. */
fun lockedBy(rules: List<ReadOnlyRule>, loaded: JsonObject?): ReadOnlyRule? {
    loaded ?: return null
    return rules.firstOrNull {
        (loaded[it.field] as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content.orEmpty() in it.values
    }
}

/** The status behind a lock for the banner: the stored value read through its own field's options. */
fun lockedAs(root: NodeSpec, rule: ReadOnlyRule, loaded: JsonObject): String {
    val loadedValue = (loaded[rule.field] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
    val options = root.fields.firstOrNull { it.name == rule.field }?.options
    // Falls back to the raw stored value when the field or a matching option is not found.
    return options?.firstOrNull { it.value == loadedValue }?.label ?: loadedValue
}

/** Whether the node has a required field, or any child under it is required or has one. */
fun hasRequired(node: NodeSpec): Boolean =
    node.fields.any { it.markedRequired } || node.children.any { it.required || hasRequired(it) }

/** A value's problem words, or null when it is in order or the field is out of the write. Checks
 *  required and form shape only. */
fun problemWith(field: CompositeFieldSpec, raw: String, active: Boolean): String? {
    // Inactive branches and read-only fields are outside the write, so they are never reported.
    if (!active || field.readOnly) return null
    val value = raw.trim()
    if (value.isEmpty()) {
        // A blank required reference is reported by its picker instead.
        if (field.markedRequired && field.control != Control.REFERENCE) return "${field.label} is required"
        return null
    }
    return when (field.control) {
        // The whole value must match, but only its shape is checked, not whether the day exists.
        Control.DATE -> if ("""\d{4}-\d{2}-\d{2}""".toRegex().matches(value)) null else "A date: yyyy-mm-dd."
        Control.DATETIME ->
            if ("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(:\d{2})?""".toRegex().matches(value)) null
            else "A date and time: yyyy-mm-dd hh:mm."
        Control.INTEGER -> if (value.toLongOrNull() == null) "A whole number." else null
        Control.DECIMAL -> if (value.toDoubleOrNull() == null) "A number." else null
        else -> null
    }
}

/** A reference picker's blank-when-required problem. */
fun pickerProblem(field: CompositeFieldSpec, raw: String, active: Boolean): String? =
    if (active && !field.readOnly && field.markedRequired && field.control == Control.REFERENCE && raw.isEmpty()) {
        "${field.label} is required"
    } else null
