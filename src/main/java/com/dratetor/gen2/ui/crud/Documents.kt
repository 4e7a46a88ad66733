package com.dratetor.gen2.ui.crud

/** Document names an entity uses; only [get] is required. */
data class Documents(
  val search: String?,
  val list: String?,
  val get: String,
  val upsert: String?,
  val delete: String?,
)
