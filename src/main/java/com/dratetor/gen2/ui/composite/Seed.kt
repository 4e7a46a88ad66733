package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.composite.lines.withTotals
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Build a seeded copy of [tree]. The [seed]'s link foreign key is applied
 * from the [source] doc first, then its fields are copied, then its constants
 * are set, then its lines are copied from [sourceLines].
 */
fun seededTree(
    tree: FormTree,
    root: NodeSpec,
    seed: CompositeSeed,
    source: JsonObject,
    sourceLines: Map<String, List<JsonObject>>,
    nextKey: () -> Int,
): FormTree {
    // Working copies, so the input tree's maps are never modified and a new tree is returned.
    var values = tree.values.toMutableMap()
    var labels = tree.labels.toMutableMap()
    var linked = tree.linked.toMutableMap()
    var lines = tree.lines.toMutableMap()

    // 1. Apply the linking foreign key from the source doc itself.
    seed.link
        ?.let { name -> root.fields.find { it.name == name } }
        ?.let { applyForeignKey(values, labels, it, source) }

    // 2. Copy this document's own scalar fields (including its FKs, by copy).
    for (from in seed.fields) {
        val sourceValue = source[from.source]
        val target = root.fields.find { it.name == from.target }
        if (target != null) {
            if (from.foreignKey) {
                // A source value that is not an object, or is missing, clears the id and removes
                // the label.
                applyForeignKey(values, labels, target, sourceValue as? JsonObject)
            } else {
                values[target.path] = controlText(target.control, sourceValue)
            }
        } else {
            // A target that is not a field may be a child node, seeded as a
            // linked sub-form rather than a flat field.
            val child = root.treeChildren.find { it.path == from.target }
            if (child != null && from.foreignKey && sourceValue is JsonObject) {
                val key = pid(sourceValue)
                // A missing or empty key leaves any existing linked entry for that child in place.
                if (!key.isNullOrEmpty()) linked[child.path] = sourceValue
            }
        }
    }

    // 3. Apply the document's constant defaults.
    for (const in seed.set) {
        // Constants run after the copies, so for the same path they replace a copied value.
        root.fields.find { it.name == const.target }?.let { target ->
            values[target.path] = if (target.control == Control.CHECKBOX) {
                (const.value == "true").toString()
            } else {
                const.value
            }
        }
    }

    var out = tree.copy(values = values, labels = labels, linked = linked, lines = lines)

    // 4. Copy each document's lines. Source lines may be filtered with
    //    skipWhenZero (keep only those with a positive value there), then
    //    renamed field-by-field onto the document's own line node.
    for (seedLines in seed.lines) {
        val lineRoot = root.children.find {
            it.path == seedLines.target && it.presentation == Presentation.LINES
        } ?: continue
        val skip = seedLines.skipWhenZero
        val src = sourceLines[seedLines.from].orEmpty()
            .filter { skip == null || (it[skip]?.number() ?: 0.0) > 0.0 }
        val drafts = src.map { item ->
            val renamed = mutableMapOf<String, Any?>()
            for (mapping in seedLines.fields) {
                renamed.setPath(mapping.target, item[mapping.source])
            }
            // One key is drawn per kept line, in source order.
            toLine(lineRoot, renamed.toJson(), nextKey())
        }
        val lineState = LinesState(owner = "", rows = drafts, touched = true)
        // This replaces any rows already held for that node.
        out = out.copy(lines = out.lines + (lineRoot.path to lineState))
        // Totals are computed from the new rows after they are stored in out.
        lineRoot.lines?.let { out = withTotals(out, it, lineState) }
    }
    return out
}

/** Apply a foreign-key value: set the id, and label it from the related doc or clear the label when there is no id. */
private fun applyForeignKey(
    values: MutableMap<String, String>,
    labels: MutableMap<String, String>,
    field: CompositeFieldSpec,
    related: JsonObject?,
) {
    val key = related?.let { pid(it) }.orEmpty()
    values[field.path] = key
    if (key.isNotEmpty() && related != null) {
        labels[field.path] = rowLabel(related, field.relationship?.displayFields.orEmpty())
    } else {
        labels.remove(field.path)
    }
}

/** A numeric value, defaulting to 0 when absent or not a number. */
private fun JsonElement.number(): Double {
    val p = this as? JsonPrimitive ?: return 0.0
    if (p is JsonNull) return 0.0
    // Numeric strings also count: "12" gives 12.0, while true gives 0.0.
    return p.doubleOrNull ?: p.contentOrNull?.toDoubleOrNull() ?: 0.0
}

/**
 * Set a value in a nested map built from a dotted [path] (no array indices),
 * creating intermediate maps as needed: `setPath("a.b.c", v)` writes
 * `{a: {b: {c: v}}}`.
 */
private fun MutableMap<String, Any?>.setPath(path: String, value: Any?) {
    val segments = path.split('.')
    var cursor = this
    for (segment in segments.dropLast(1)) {
        cursor = cursor.getOrPut(segment) { mutableMapOf<String, Any?>() }
            .runCatching {
                @Suppress("UNCHECKED_CAST")
                this as MutableMap<String, Any?>
            }
            .getOrElse { mutableMapOf<String, Any?>().also { m -> cursor[segment] = m } }
    }
    cursor[segments.last()] = value
}

/** Recursively convert a built map into a [JsonObject]. */
private fun Map<String, Any?>.toJson(): JsonObject = buildJsonObject {
    for ((key, value) in this@toJson) {
        when (value) {
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") put(key, (value as Map<String, Any?>).toJson())
            is JsonElement -> put(key, value)
            else -> put(key, JsonNull)
        }
    }
}
