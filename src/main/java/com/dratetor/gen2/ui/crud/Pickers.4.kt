package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

/**
 * Relationship picker row with a search trigger that opens [SearchDialog]
 * for the relationship's target entity.
 */
@Composable
fun SearchPicker(
    relationship: RelationshipSpec,
    search: SearchDialogSpec,
    value: String,
    valueLabel: String?,
    onChange: (code: String, name: String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    defaultCode: String? = null,
    required: Boolean = !relationship.nullable,
    label: String = relationship.label,
    showLabel: Boolean = true,
    onRow: ((JsonObject) -> Unit)? = null,
    placeholder: String? = null,
) {
    val registry: EntityRegistry = koinInject()
    val target = registry.find(relationship.target)
    // Remembered so the dialog's open flag survives recomposition; it starts closed on each new
    // entry into the composition.
    val open = remember { mutableStateOf(false) }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight lets the picker take all width the trigger does not use, so the trigger sits
        // at the row's end. The search spec's limit is passed through as well.
        RelationshipPicker(
            relationship = relationship,
            value = value,
            valueLabel = valueLabel,
            onChange = onChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            error = error,
            required = required,
            defaultCode = defaultCode,
            limit = search.limit,
            label = label,
            onRow = onRow,
            showLabel = showLabel,
            placeholder = placeholder,
        )
        // The search trigger and dialog appear only when the registry resolves the relationship's
        // target; otherwise the row is just the plain picker.
        if (target != null) {
            Box(
                modifier = Modifier.padding(top = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Tooltip("Find a ${target.label}") {
                    searchPickerTooltipContent(relationship, enabled, open)
                }
            }
            // The dialog is composed only while open, and closing it clears the flag.
            if (open.value) {
                // The dialog title uses the relationship's own label.
                SearchDialog(
                    target = target,
                    search = search,
                    label = relationship.label,
                    onClose = { open.value = false },
                    onPick = { row ->
                        searchPickerRowChange(onChange, relationship, onRow, open, row)
                    },
                )
            }
        }
    }
}
