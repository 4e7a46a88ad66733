package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.crud.PickerSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec

/**
 * Only the picker is required. Every other field defaults to null or false, so a member declares
 * just the read, row filling or search it uses.
 */
data class LinksSpec(
    /** Picker contract (display / value / carrier / source + prefill). */
    val picker: PickerSpec,
    /** Document that fills fields after a row was found. */
    val read: String? = null,
    /** Wire field the read's document fills, when the member itself is that field. */
    val readField: String? = null,
    /** Member whose link this scalar sets when its value changes. */
    val linkMember: String? = null,
    /** Whether this member needs a tenant code. */
    val requiresTenantCode: Boolean = false,
    /** Collection prefix whose rows are filled from a collection of read documents. */
    val rowsDocument: String? = null,
    /** The leaf member inside each collection element. */
    val rowsField: String? = null,
    /** Optional search dialog for this member. */
    val search: SearchDialogSpec? = null,
)
