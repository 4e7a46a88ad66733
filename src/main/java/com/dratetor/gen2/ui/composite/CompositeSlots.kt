package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.composite.lines.LinesGrid
import com.dratetor.gen2.ui.crud.Notice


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

/** The substitutes in effect; none by default. */
val LocalCompositeSlots = staticCompositionLocalOf { CompositeSlots() }

/**
 * What draws a section node.
 *
 * With no component: `slot.fields()`. With a component that has a substitute, the
 * substitute. Otherwise the fields stay and a notice stands in for the missing
 * component.
 */
@Composable
fun SectionComponent(slot: SectionSlot) {
    // The return leaves this function, so a node without a component draws only its fields and no
    // notice.
    val key = slot.node.component
        ?: run { slot.fields(); return }
    val substitute = LocalCompositeSlots.current.sections[key]
    if (substitute != null) {
        substitute(slot)
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The fields come first because the notice text refers to everything above it.
        slot.fields()
        Notice(
            "$key is not on this client. " +
                "Everything above saves as usual.",
        )
    }
}

/**
 * Whether to withhold a collection.
 *
 * Only a node that names a component can be withheld.
 */
@Composable
fun hidesCollection(slot: CollectionSlot): Boolean {
    val key = slot.node.component ?: return false
    // A missing rule yields null, which is not true, so a component with no hide entry is always
    // shown.
    return LocalCompositeSlots.current.hides[key]?.invoke(slot) == true
}

/**
 * What draws a collection node. A lines node without a component gets the grid. A named component
 * with a substitute gets that substitute. Anything else, including a node with neither component
 * nor lines, gets a notice.
 */
@Composable
fun CollectionComponent(slot: CollectionSlot) {
    val key = slot.node.component
    // A lines node with no component is drawn as a grid.
    if (key == null && slot.node.lines != null) {
        LinesGrid(slot)
        return
    }
    val substitute = key?.let { LocalCompositeSlots.current.collections[it] }
    if (substitute != null) {
        Box(
            modifier = Modifier.semantics {
                // The wrapped substitute is announced by the node's path.
                contentDescription = "Lines ${slot.node.path}"
            },
        ) { substitute(slot) }
        return
    }
    Notice(
        "${key ?: "This section"} is not on this client: " +
            "${slot.node.label} are left as they are when this form is saved.",
    )
}
