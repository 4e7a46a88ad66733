package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A registered entity's label, by its declared name, else one derived from the name. */
fun entityLabel(name: String, names: EntityNames): String =
    if (name.isEmpty()) "" else names.labels[name] ?: name.toLabel()

/** A registered field's label, else one derived from its key. */
fun fieldLabel(
    entity: String?,
    field: String,
    names: EntityNames,
): String = if (field.isEmpty()) "" else entity?.let { names.fields[it]?.get(field) ?: field.toLabel() } ?: field.toLabel()

/**
 * The text shown for [value]; for an enum value, [row] supplies the entity and field whose registered
 * options name it. A missing or non-primitive value reads as empty text.
 */
fun namedText(
    names: FieldNames,
    row: JsonObject,
    value: JsonElement?,
    registry: EntityNames,
): String {
    // A JSON null, an object or an array stops here as empty text, before any lookup.
    val raw = (value as? JsonPrimitive)?.contentOrNull ?: return ""
    return when (names) {
        is FieldNames.Entity -> entityLabel(raw, registry)
        is FieldNames.Field -> fieldLabel(stringAt(row, names.entity), raw, registry)
        is FieldNames.Value -> {
            val entity = stringAt(row, names.entity)
            val field = stringAt(row, names.field)
            // The options can be looked up only when the row gives both entity and field; an
            // unregistered value shows raw.
            if (entity != null && field != null) {
                registry.options[entity]?.get(field)?.get(raw) ?: raw
            } else {
                raw
            }
        }
    }
}

/**
 * The text at path in row; a JSON null or non-primitive node gives null.
 */
private fun stringAt(
    row: JsonObject,
    path: String,
): String? = (at(row, path) as? JsonPrimitive)?.contentOrNull
