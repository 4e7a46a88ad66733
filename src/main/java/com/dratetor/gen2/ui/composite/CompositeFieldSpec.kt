package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.Arithmetic
import com.dratetor.gen2.ui.composite.lines.LineHop
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.format.FieldDefault

/** A leaf field inside the root record, or nested one level inside a root field. */
data class CompositeFieldSpec(
    /** Path from the record root, e.g. `"firstName"` or `"address.street"`. */
    val path: String,
    /** Field name. */
    val name: String,
    /** Label printed next to the cell. */
    val label: String,
    /** Control rendering this cell. */
    val control: Control,
    /** Whether the cell must have a value. */
    val required: Boolean = false,
    /** Width on the twelve-column grid: 3 = a quarter, 6 = half, 12 = a full row. */
    val span: Int = 6,
    /** Rendered without editing. */
    val readOnly: Boolean = false,
    /** Value derived from the other fields rather than typed. */
    val derived: Boolean = false,
    /** Value the field falls back to when the document has none. */
    val default: FieldDefault? = null,
    /** Rendered read-only once the record has an id. */
    val lockOnEdit: Boolean = false,
    /** Pre-filled with the signed-in user on create. */
    val defaultsToUser: Boolean = false,
    /** Gen-1 section marker, `material_style: "glass"`. */
    val glass: Boolean = false,
    /** The choices of a [Control.SELECT]. */
    val options: List<FieldOption> = emptyList(),
    /** Decimal places of a [Control.NUMBER]. */
    val scale: Int? = null,
    /** The Gen-1 relationship: the picker to open and the fields to drop into this row. */
    val relationship: RelationshipSpec? = null,
    /** LINE cells only: the computed column, rendered from the whole row, never typed. */
    val compute: Arithmetic? = null,
    /** LINE cells only: lookups addressed by another column's decimal, and the column each one fills. */
    val hops: List<LineHop> = emptyList(),
    /** The key fields of the child record this link saves. */
    val keyFields: List<String> = emptyList(),
) {
    /** Marked as required only when editable and not a checkbox. */
    val markedRequired: Boolean get() = required && !readOnly && control != Control.CHECKBOX
}
