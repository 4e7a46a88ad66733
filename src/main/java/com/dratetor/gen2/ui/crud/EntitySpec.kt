/*
 * Holds one entity's CRUD description as immutable data; the getters derive views on each call
 * rather than storing them. Relationships are split by kind into two lists, and fields are looked
 * up by name.
 */
package com.dratetor.gen2.ui.crud

/**
 * Everything the CRUD screens need to know about one entity.
 */
data class EntitySpec(
  val name: String,
  val label: String,
  val checkpoint: String,
  val writeCode: String,
  val linkTable: Boolean,
  val displayFields: List<String>,
  val fields: List<FieldSpec>,
  val columns: List<ColumnSpec>,
  val relationships: List<RelationshipSpec> = emptyList(),
  val childCollections: List<RelationshipSpec> = emptyList(),
  val owned: List<String> = emptyList(),
  val readOnly: Boolean,
  // Field names the screen queries:
  val singleField: String,
  val listField: String,
  val searchField: String?,
  val searchArg: String?,
  val listNeedsTenantCode: Boolean,
  val upsertField: String?,
  val deleteField: String?,
  val documents: Documents,
) {
  /**
   * A new list is filtered on every access, so it always matches the current relationships.
   */
  val foreignKeys: List<RelationshipSpec> get() = relationships.filter { it.kind == RelationKind.FOREIGN_KEY }
  /**
   * Takes every non-foreign-key relationship, so this list and foreignKeys together cover all
   * relationships; childCollections is not included.
   */
  val collections: List<RelationshipSpec> get() = relationships.filter { it.kind != RelationKind.FOREIGN_KEY }
  /**
   * Returns null when no field has that name; if names repeat, the first in list order wins.
   */
  fun field(name: String): FieldSpec? = fields.firstOrNull { it.name == name }
}
