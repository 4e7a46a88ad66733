package com.dratetor.gen2.ui.crud

/**
 * Sealed, so a when over it must handle Entity, Field and Value.
 */
sealed interface FieldNames {
  /** Names of the entities themselves. */
  data object Entity : FieldNames

  /** Names of the fields of one entity. */
  data class Field(val entity: String) : FieldNames

  /** Values of one field of one entity. */
  data class Value(val entity: String, val field: String) : FieldNames
}
