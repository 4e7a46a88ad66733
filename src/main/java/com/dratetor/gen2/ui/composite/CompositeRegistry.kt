package com.dratetor.gen2.ui.composite

/**
 * The configured composites, resolved by Name.
 */
class CompositeRegistry(val specs: List<CompositeSpec>) {
    /**
     * Duplicate names resolve to the last spec in the list.
     */
    private val byName = specs.associateBy { it.name }
    fun find(name: String): CompositeSpec? = byName[name]
}
