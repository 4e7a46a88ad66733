package com.dratetor.gen2.ui.crud

/**
 * One relationship field of an entity, of the given [kind], pointing at [target].
 */
data class RelationshipSpec(
  val name: String,
  val label: String,
  val kind: RelationKind,
  val target: String,
  val targetLabel: String,
  val displayFields: List<String>,
  val nullable: Boolean,
  val owned: Boolean = false,
  val kept: Boolean = false,
  /** The target picker's spec, or null when no picker is available. */
  val picker: PickerSpec? = null,
  val search: SearchDialogSpec? = null,
  val linkMember: String? = null,
  val inverseField: String? = null,
  val creatable: Boolean = false,
  val rowsDocument: String? = null,
)
