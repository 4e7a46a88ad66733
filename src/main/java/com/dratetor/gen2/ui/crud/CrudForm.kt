package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.guard.GuardEdits
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError

/**
 * Shared add/edit form, driven by [FormController]: a header with the optional title and the
 * Save and Cancel buttons, a busy indicator, the required-field legend, the relationship pickers
 * and plain fields on a responsive grid, and confirmation dialogs for discarding and saving.
 */
@Composable
fun CrudForm(form: FormController, onBack: () -> Unit, title: String? = null) {
    // State is collected only while the lifecycle is at least STARTED.
    val state by form.uiState.collectAsStateWithLifecycle()
    val spec = form.spec
    // Guards navigation away from the form while it holds unsaved edits.
    GuardEdits(edited = { form.edited }, discard = form::forgetEdits)
    // Cancelling is routed through the controller.
    val cancel: () -> Unit = { form.cancel(onBack) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header: title left, Save then Cancel right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (title != null) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Without a title, the weighted spacer still pushes Save and Cancel to the right
                // edge.
                Spacer(Modifier.weight(1f))
            }
            // Save and Cancel also answer their keyboard shortcuts while the form is idle.
            Button(
                onClick = form::save,
                enabled = !state.busy,
                modifier = Modifier.shortcut(
                    onClick = form::save,
                    action = ShortcutAction.SAVE,
                    enabled = !state.busy,
                ),
            ) { Text("Save") }
            // The buttons and their shortcuts share the busy flag, so neither Save nor Cancel can
            // fire while an operation runs.
            OutlinedButton(
                onClick = cancel,
                enabled = !state.busy,
                modifier = Modifier.shortcut(
                    onClick = cancel,
                    action = ShortcutAction.CANCEL,
                    enabled = !state.busy,
                ),
            ) { Text("Cancel") }
        }

        // With no progress value, the indicator is indeterminate.
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        // The "*" legend, shown only when an asked field or a required picker is marked.
        val pickers = spec.foreignKeys
        // This follows the asterisk rule used for fields (required and asked) and for pickers
        // (editable and not nullable).
        val asksRequired = form.fields.any { it.asks(form.isNew) && it.markedRequired } ||
            pickers.any { !it.owned && !it.kept && !it.nullable }
        if (asksRequired) RequiredLegend()

        state.message?.let { msg ->
            ShownError(msg)
            Text(msg, color = MaterialTheme.colorScheme.error)
        }

        // Relationship pickers first, then plain fields; textareas take a whole row.
        Grid(
            wide = MediumWidth,
            perLine = 2,
            items = pickers.map { it to false },
        ) { relationship ->
            PickerControl(form, state, relationship)
        }
        // Textareas are flagged whole, so each takes a full row and breaks any pending pair of
        // fields. Pickers are never whole.
        Grid(
            wide = MediumWidth,
            perLine = 2,
            items = form.fields.map { it to (it.control == Control.TEXTAREA) },
        ) { field ->
            FieldControl(
                field,
                state.values[field.name].orEmpty(),
                state.problems[field.name],
                form.isNew,
            ) { form.onValue(field, it) }
        }

        // Many-to-many collections are not edited on this form.
        if (spec.collections.any { it.kind == RelationKind.MANY_TO_MANY }) {
            // This note appears only when the spec has a many-to-many collection; other collection
            // kinds add nothing.
            Text(
                "Linked collections are edited on their tabs once the ${spec.label} exists.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Both dialogs sit after the Column, so they take no slot in its spaced layout. Each dismisses
    // through keepEditing.
    ConfirmDialog(
        open = state.confirmingDiscard,
        title = "Discard unsaved changes?",
        message = "The changes on this screen have not been saved and will be lost.",
        confirmLabel = "Discard",
        dismissLabel = "Keep editing",
        destructive = true,
        onConfirm = form::confirmDiscard,
        onDismiss = form::keepEditing,
    )
    // Confirmation before the stored record is overwritten.
    ConfirmDialog(
        open = state.confirmingSave,
        title = "Save changes?",
        message = "This replaces the stored ${spec.label} with what is on screen.",
        confirmLabel = "Save",
        dismissLabel = "Keep editing",
        onConfirm = form::confirmSave,
        onDismiss = form::keepEditing,
    )
}

/** Window-width-adaptive grid: [perLine] columns when the window is at least [wide], otherwise
 * one. Items flagged `true` take the full row width; such an item flushes any pending partial
 * row and gets its own. */
@Composable
fun <T> Grid(wide: Dp, perLine: Int, items: List<Pair<T, Boolean>>, content: @Composable (T) -> Unit) {
    // With nothing to show, no Box is emitted, so an empty grid takes no slot, and no gap, in the
    // caller's spaced Column.
    if (items.isEmpty()) return
    val window = windowWidth()
    Box(Modifier.fillMaxWidth()) {
        val columns = if (window >= wide) perLine else 1
        // Pack items into rows: a whole item gets a row to itself.
        val rows = mutableListOf<Pair<List<T>, Boolean>>()
        var pending = mutableListOf<T>()
        for ((item, whole) in items) {
            if (whole) {
                // Start a fresh list instead of calling clear(): the row just added holds this
                // same list, and clearing it would empty that row.
                if (pending.isNotEmpty()) { rows += pending to false; pending = mutableListOf() }
                rows += listOf(item) to true
            } else {
                pending += item
                // Items are added one at a time, so a pending row flushes exactly when it reaches
                // the column count. With one column, every item gets its own row.
                if (pending.size == columns) { rows += pending to false; pending = mutableListOf() }
            }
        }
        // A trailing partial row is kept and padded below; without this its items would be
        // dropped.
        if (pending.isNotEmpty()) rows += pending to false
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((rowItems, whole) in rows) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every cell and padding spacer weighs 1f, so cells share the row equally.
                    // With two columns and items [a, b, c(whole), d], the rows are [a, b], [c]
                    // full width, and [d] padded to half width.
                    rowItems.forEach { item -> Box(Modifier.weight(1f)) { content(item) } }
                    // Pad a partial row so its cells keep the column width.
                    if (!whole) repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Relationship selector: owned, kept or unpickable relationships are shown read-only;
 * searchable targets (see [RelationshipSpec.search]) use [SearchPicker], the rest
 * [RelationshipPicker]. */
@Composable
private fun PickerControl(form: FormController, state: FormUiState, relationship: RelationshipSpec) {
    // With nothing picked, the pickers receive an empty pid and a null label.
    val picked = state.picked[relationship.name]
    val fixed = relationship.name in form.fixed // fixed values cannot be changed here
    // The read-only branch is tested first, so an owned or kept relationship shows as text even
    // when it is also fixed.
    when {
        // Owned, kept or unpickable: read-only, named.
        relationship.owned || relationship.kept || relationship.picker == null ->
            OutlinedTextField(
                value = picked?.label.orEmpty(),
                onValueChange = {},
                enabled = false,
                readOnly = true,
                label = { Text(relationship.label) },
                supportingText = if (form.isNew && relationship.kept) {
                    { Text("Fixed by the selector field and registered in the privileged directory.") }
                } else {
                    // Only a kept relationship on a new record gets the supporting note.
                    null
                },
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = relationship.label
                },
            )
        else -> {
            // One callback serves both picker kinds, so every pick goes through the controller's
            // onPick.
            val onChange = { pid: String, label: String? -> form.onPick(relationship, pid, label.orEmpty()) }
            // A new record preselects the form's tenant code for the tenant relationship.
            val defaultCode = if (form.isNew && relationship.name == "tenant") {
                form.tenantCode
            } else {
                // Edits, and every relationship other than "tenant", get no preselected code.
                null
            }
            // Copied to a local so the null check smart-casts; a property of another object cannot
            // be smart-cast.
            val search = relationship.search
            if (search != null) {
                SearchPicker(
                    relationship = relationship,
                    search = search,
                    value = picked?.pid.orEmpty(),
                    valueLabel = picked?.label,
                    onChange = onChange,
                    enabled = !fixed,
                    error = state.problems[relationship.name],
                    defaultCode = defaultCode,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                RelationshipPicker(
                    relationship = relationship,
                    value = picked?.pid.orEmpty(),
                    valueLabel = picked?.label,
                    onChange = onChange,
                    enabled = !fixed,
                    error = state.problems[relationship.name],
                    defaultCode = defaultCode,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Plain field: read-only when the field is not asked; otherwise the widget for its control
 * (checkbox driven by the raw "true"/"false" text, date/time field, select, password, or a
 * plain input with the matching keyboard). */
@Composable
private fun FieldControl(
    field: FieldSpec,
    value: String,
    problem: String?,
    isNew: Boolean,
    onValue: (String) -> Unit,
) {
    val asks = field.asks(isNew)
    // Asked required fields carry " *" in their label.
    val asterisk = if (field.markedRequired && asks) " *" else ""
    // Branch order matters: a field that is not asked shows as read-only text even if its control
    // is a checkbox, date or choice.
    when {
        !asks -> {
            // Not asked: shown read-only, dates in their display form.
            val kind = dateKindOf(field.control)
            // For non-date controls dateKindOf gives null, and the stored value is shown
            // unchanged.
            val shown = kind?.let { dateFieldText(value, it) } ?: value
            OutlinedTextField(
                value = shown,
                onValueChange = {},
                enabled = false,
                readOnly = true,
                label = { Text(field.label) },
                supportingText = if (isNew && field.serverOwned) {
                    {
                        // This icon is decorative (no description) and appears only for
                        // server-owned fields on a new record.
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                } else {
                    null
                },
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = field.label
                },
            )
        }
        // Booleans: a checkbox driven by the raw "true"/"false" text, with its label.
        field.control == Control.CHECKBOX ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact text "true" checks the box; "", "TRUE", "1" or any other text
                // shows as unchecked.
                Checkbox(
                    checked = value == "true",
                    onCheckedChange = { onValue(it.toString()) },
                    modifier = Modifier.semantics {
                        contentDescription = field.label
                    }.shortcut(
                        // The shortcut toggles the value.
                        role = ShortcutRole.FIELD, required = field.markedRequired,
                        onClick = { onValue((value != "true").toString()) },
                    ),
                )
                Text(field.label)
            }
        field.control == Control.DATE || field.control == Control.DATETIME -> {
            // This relies on dateKindOf returning non-null for DATE and DATETIME; otherwise !!
            // throws here.
            val kind = dateKindOf(field.control)!!
            DateField(
                label = field.label + asterisk,
                value = value,
                onValue = onValue,
                kind = kind,
                required = field.markedRequired,
                error = problem,
                name = field.label,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        field.control == Control.CHOICE -> {
            // Only a choice not marked required offers the "(none)" option.
            val none = if (!field.markedRequired) listOf(SelectOption("", "(none)")) else emptyList()
            SelectField(
                label = field.label + asterisk,
                value = value,
                options = none + field.options.map { SelectOption(it, field.optionLabels[it] ?: it) },
                onSelect = onValue,
                modifier = Modifier.fillMaxWidth(),
                role = ShortcutRole.FIELD,
                required = field.markedRequired,
                error = problem,
            )
        }
        else -> {
            // A problem is announced with its field label and shown under the field.
            val problemLabel = field.label + asterisk
            // With no problem there is no supporting slot, and the field draws no error state.
            val supportingError: (@Composable () -> Unit)? = problem?.let {
                {
                    ShownError(fieldError(problemLabel, it))
                    Text(it)
                }
            }
            if (field.control == Control.PASSWORD) {
                PasswordField(
                    value = value,
                    onValueChange = onValue,
                    label = { Text(problemLabel) },
                    modifier = Modifier.fillMaxWidth().semantics {
                        // The accessibility description uses the plain label; the visible label
                        // carries the " *".
                        contentDescription = field.label
                    }.shortcut(
                        role = ShortcutRole.FIELD,
                        required = field.markedRequired,
                        textEntry = true,
                    ),
                    isError = problem != null,
                    supportingText = supportingError,
                )
            } else {
                // Textareas start three lines tall and wrap; every other control stays on a single
                // line.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValue,
                    label = { Text(problemLabel) },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = field.label
                    }.shortcut(
                        role = ShortcutRole.FIELD,
                        required = field.markedRequired,
                        textEntry = true,
                    ),
                    isError = problem != null,
                    supportingText = supportingError,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = when (field.control) {
                            // Only the keyboard type changes here; any text can still be entered.
                            Control.INTEGER -> KeyboardType.Number
                            Control.DECIMAL -> KeyboardType.Decimal
                            else -> KeyboardType.Text
                        },
                    ),
                    minLines = if (field.control == Control.TEXTAREA) 3 else 1,
                    singleLine = field.control != Control.TEXTAREA,
                )
            }
        }
    }
}

/** Footnote explaining that required fields are marked with a red asterisk. */
@Composable
private fun RequiredLegend() {
    val red = MaterialTheme.colorScheme.error
    Text(
        buildAnnotatedString {
            append("Required fields are marked with an asterisk ")
            // Only the asterisk takes the error colour; the rest of the sentence keeps
            // onSurfaceVariant.
            withStyle(SpanStyle(color = red)) { append("*") }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
