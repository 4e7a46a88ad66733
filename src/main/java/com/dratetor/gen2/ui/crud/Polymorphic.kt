package com.dratetor.gen2.ui.crud

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A relation that may point at one of several target types: one [RelationshipSpec] per type, each
 * with its own picker. The type is the relationship's target entity name.
 */
data class PolymorphicSpec(
    val name: String,
    val label: String,
    val relationships: List<RelationshipSpec>,
) {
    /** The target types on offer, in declaration order. */
    val types: List<String> get() = relationships.map { it.target }

    /** The label a type is shown under: its relationship's target label, else the type name. */
    fun typeLabelOf(type: String): String =
        relationships.firstOrNull { it.target == type }?.targetLabel ?: type

    /** The relationship that picks rows of [type]; an unknown type has none and fails. */
    fun relationshipOf(type: String): RelationshipSpec = relationships.first { it.target == type }
}

/**
 * One row of connected buttons, one per option, with [selected] drawn as chosen. A tap reports the
 * tapped option through [onSelect], also when it is already the chosen one; the caller decides.
 */
@Composable
fun SegmentedButtonGroup(
    options: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    label: @Composable (String) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                enabled = enabled,
                label = { label(option) },
            )
        }
    }
}
