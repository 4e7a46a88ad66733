package com.dratetor.gen2.ui.crud

/** Catalog of entity specs, looked up by name. */
class EntityRegistry(val specs: List<EntitySpec>, val names: EntityNames = EntityNames()) {
  /**
   * If names repeat, associateBy keeps the last spec in the list.
   */
  private val byName = specs.associateBy { it.name }

  /** The spec registered under [name], or `null` if there is none. */
  fun find(name: String): EntitySpec? = byName[name]
}
