package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

/**
 * Binding bundle of slot composables keyed by name: section slots, collection
 * slots and collection slot-hide checks.
 */
class CompositeSlots(
    val sections: Map<String, @Composable (SectionSlot) -> Unit> = emptyMap(),
    val collections: Map<String, @Composable (CollectionSlot) -> Unit> = emptyMap(),
    val hides: Map<String, @Composable (CollectionSlot) -> Boolean> = emptyMap(),
) {
    /**
     * Maps merge key by key; on a shared name, the binding from other replaces this one's.
     */
    operator fun plus(other: CompositeSlots) = CompositeSlots(
        sections + other.sections,
        collections + other.collections,
        hides + other.hides,
    )
}
