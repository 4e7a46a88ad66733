package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.format.FieldDefault

/**
 * Describes one entity field: how it is labelled, which control shows it, and how it is
 * edited and sent.
 */
data class FieldSpec(
    val name: String,
    val label: String,
    val control: Control,
    val readable: Boolean = true,
    /** Whether the user may edit the field. */
    val editable: Boolean = false,
    /** Required (except for `serverOwned`, which the form does not fill). */
    val required: Boolean = false,
    /** Never sent from the frontend (PK, FK, audit fields). */
    val serverOwned: Boolean = false,
    /** Editable only on creation (e.g. the tenant in multitenant entities). */
    val createOnly: Boolean = false,
    /** Whether the value is sent as a reference. */
    val sentAsReference: Boolean = false,
    /** Supplied from the session (the tenant), not a visible form field. */
    val sessionTenant: Boolean = false,
    /** Enum values when [control] = SELECT. */
    val options: List<String> = emptyList(),
    /** Maps an option value to the label shown for it. */
    val optionLabels: Map<String, String> = emptyMap(),
    /** Explicit default value for the field. */
    val default: FieldDefault? = null,
    /** Shared identifiers this field resolves to (null when not set). See [FieldNames]. */
    val names: FieldNames? = null,
) {
    /** Whether the form asks for this field; `createOnly` fields only when creating. */
    fun asks(isNew: Boolean): Boolean = editable && (isNew || !createOnly)

    /** Carries the required mark: required, not server-owned, and not a checkbox — a checkbox is
     *  never required, it always carries a value (`= false`). */
    val markedRequired: Boolean get() = required && !serverOwned && control != Control.CHECKBOX
}
