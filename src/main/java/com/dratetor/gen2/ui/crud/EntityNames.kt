package com.dratetor.gen2.ui.crud

/** Per-entity name tables: labels, field names, option names and link pickers; all empty by default. */
data class EntityNames(
  val labels: Map<String, String> = emptyMap(),
  val fields: Map<String, Map<String, String>> = emptyMap(),
  val options: Map<String, Map<String, Map<String, String>>> = emptyMap(),
  val links: Map<String, Map<String, PickerSpec>> = emptyMap(),
)
