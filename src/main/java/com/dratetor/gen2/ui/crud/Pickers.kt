package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.BoxHint
import com.dratetor.gen2.ui.common.hintLabel
import com.dratetor.gen2.ui.common.rememberOwnedText
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState
import com.dratetor.gen2.ui.common.MENU_ROW
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.padding
import com.dratetor.gen2.ui.common.Tooltip
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Surface
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.keys.ShortcutLayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import com.dratetor.gen2.ui.keys.ShortcutAction

// Wait between a keystroke and the option request it triggers.
private const val DEBOUNCE_MS = 250L
/**
 * Delay before closing the menu when focus leaves. If focus comes back in time, for example
 * through a click on an option, the menu stays open.
 */
internal const val CLOSE_GRACE_MS = 200L
/**
 * Page size when no limit is given. The default-by-code lookup always uses this size, even when a
 * limit is set.
 */
private const val PAGE = 20

/**
 * Relationship [OutlinedTextField] with a dropdown of matching rows.
 * Owns the fetched options, query, focus and keyboard state.
 */
@Composable
fun RelationshipPicker(
    relationship: RelationshipSpec,
    value: String,
    valueLabel: String?,
    onChange: (String, String?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    required: Boolean = !relationship.nullable,
    defaultCode: String? = null,
    limit: Int? = null,
    label: String = relationship.label,
    role: ShortcutRole = ShortcutRole.FIELD,
    onRow: ((JsonObject) -> Unit)? = null,
    // Row ids kept out of the options.
    exclude: Set<String> = emptySet(),
    showLabel: Boolean = true,
    // Optional placeholder text inside the field.
    placeholder: String? = null,
    // Optional leading icon inside the field.
    leading: (@Composable () -> Unit)? = null,
    // Optional hint shown inside the field; it takes the place of the placeholder.
    hint: String? = null,
) {
    val picker = relationship.picker
    val repository = koinInject<EntityRepository>()
    // Option lookups are scoped to the session's tenant.
    val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val onChangeState = rememberUpdatedState(onChange)

    val typingState = remember { mutableStateOf<String?>(null) }
    var typing by typingState
    val focusedState = remember { mutableStateOf(false) }
    var focused by focusedState
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    var options by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var menuError by remember { mutableStateOf<String?>(null) }
    var highlight by remember { mutableIntStateOf(0) }
    // Keyed on value so that a label resolved for an earlier value is dropped as soon as the value
    // changes.
    var resolved by remember(value) { mutableStateOf<String?>(null) }
    // A field instance defaults exactly once, and only if still empty.
    var defaulted by remember { mutableStateOf(false) }
    var anchorWidth by remember { mutableIntStateOf(0) }
    val page = limit ?: PAGE

    // Reverse lookup for the displayed label when only the value is known.
    LaunchedEffect(value, valueLabel, picker) {
        // Runs only when the caller gave no label. If the lookup returns null or fails, resolved
        // stays null and the raw value is shown.
        if (picker != null && value.isNotEmpty() && valueLabel == null) {
            resolved = try {
                repository.lookup(picker, value)?.let { rowLabel(it, picker.displayFields) }
            } catch (_: ServerException) {
                null
            }
        }
    }

    // Default the field to a canonical row by code, exactly once, only while still empty.
    LaunchedEffect(defaultCode, picker, enabled) {
        // enabled is an effect key, so a field that starts disabled tries again once it is
        // enabled. defaulted stops any second attempt after a match.
        if (picker == null || defaulted || !enabled) return@LaunchedEffect
        val code = defaultCode
        if (code.isNullOrEmpty()) return@LaunchedEffect
        // value is read here but is not a key, so edits made later never rerun this effect.
        if (value.isNotEmpty()) return@LaunchedEffect
        try {
            // Only the first PAGE search results are checked for an exact code match. If no row
            // matches, defaulted stays false and the effect can retry on a key change.
            val match = repository.options(picker, code, PAGE, tenantCode = session?.tenantCode)
                .firstOrNull { (it["code"] as? JsonPrimitive)?.contentOrNull == code }
            if (match != null) {
                defaulted = true
                // A row without an id writes an empty value together with its label.
                onChangeState.value(pid(match) ?: "", rowLabel(match, picker.displayFields))
            }
        } catch (_: ServerException) {
            // No usable canonical value -> the field stays empty.
        }
    }

    // Debounced option fetch while the menu is open; a keystroke re-fires it.
    val query = typing ?: ""
    LaunchedEffect(expanded, query, picker) {
        if (!expanded || picker == null) return@LaunchedEffect
        // Only typed input waits. Opening the menu fetches at once, because typing is null then.
        // Each keystroke changes query, which restarts this effect and cancels the pending delay
        // or request.
        if (typing != null) delay(DEBOUNCE_MS)
        loading = true
        menuError = null
        try {
            options = repository.options(picker, query, page, tenantCode = session?.tenantCode)
            // Each new result set moves the highlight back to the first row.
            highlight = 0
        } catch (e: ServerException) {
            menuError = e.message
            // Rows are cleared on failure so options from an earlier query are not shown beside
            // the error.
            options = emptyList()
        } finally {
            loading = false
        }
    }

    // Typed text wins over the label. With no typing, the order is caller label, then resolved
    // label, then the raw id.
    val inputText = typing ?: when {
        value.isEmpty() -> ""
        valueLabel != null -> valueLabel
        else -> resolved ?: value
    }
    // Reads onChangeState so the latest onChange is used even though this lambda is remembered.
    val pick = remember(onChangeState, picker, onRow) {
        { row: JsonObject -> selectRow(picker, onRow, onChangeState, typingState, expandedState, row) }
    }
    // Exclusion runs after the fetch, so fewer than page rows can be shown. highlight indexes this
    // filtered list.
    val shown = if (exclude.isEmpty()) options else options.filterNot { pid(it) in exclude }
    // A caller-supplied error takes precedence over the fetch error.
    val message = error ?: menuError
    val effectiveLabel = if (required) "$label *" else label
    // Hover over the whole component, used by the trailing action.
    val hoverSource = remember { MutableInteractionSource() }
    val hovered by hoverSource.collectIsHoveredAsState()
    val textField = rememberOwnedText(
        value = inputText,
        onContent = { content -> typing = content; expanded = true },
    )
    // Hover is tracked on the whole Box, not only on the field, so the clear action shows while
    // the pointer is anywhere on the component.
    Box(modifier.hoverable(hoverSource)) {
        OutlinedTextField(
            state = textField.state,
            inputTransformation = textField.input,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { anchorWidth = it.size.width }
                .onFocusChanged { focus ->
                    focused = focus.isFocused
                    if (focus.isFocused) {
                        // Focus opens the menu, and the fetch effect then loads options without
                        // debounce.
                        expanded = true
                    } else {
                        // Close after a short grace so a click on an option still lands.
                        // Focus may have returned during the grace period. The menu closes only if
                        // it is still unfocused.
                        scope.launch { relationshipPickerDelay(focusedState, expandedState, typingState) }
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || !expanded) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionDown -> {
                            // Clamped to the last shown row. With no rows the highlight stays 0.
                            highlight = (highlight + 1).coerceAtMost((shown.lastIndex).coerceAtLeast(0)); true
                        }
                        Key.DirectionUp -> { highlight = (highlight - 1).coerceAtLeast(0); true }
                        // Enter is consumed even when there is no row to pick.
                        Key.Enter, Key.NumPadEnter -> { shown.getOrNull(highlight)?.let(pick); true }
                        // Escape drops the typed text, so the field shows the current value's
                        // label again.
                        Key.Escape -> { expanded = false; typing = null; true }
                        else -> false
                    }
                }
                .semantics { contentDescription = label }
                .shortcut(role = role, required = required, enabled = enabled, textEntry = true),
            lineLimits = TextFieldLineLimits.SingleLine,
            enabled = enabled,
            label = if (showLabel) { { Text(effectiveLabel) } } else { null },
            // With a hint, use the shared hint label position; otherwise the default cutout.
            labelPosition = if (hint != null) hintLabel else TextFieldLabelPosition.Attached(),
            placeholder = when {
                hint != null -> { { BoxHint(hint) } }
                placeholder != null -> { { Text(placeholder, overflow = TextOverflow.Clip, maxLines = 1) } }
                else -> null
            },
            leadingIcon = leading,
            supportingText = message?.let { m -> { ShownError(fieldError(label, m)); Text(m) } },
            isError = message != null,
            trailingIcon = if (enabled) {
                {
                    // Clear action, shown while the field holds a value and is focused or hovered.
                    if (value.isNotEmpty() && (focused || hovered)) {
                        // Clearing writes an empty value with a null label and closes the menu.
                        IconButton(onClick = {
                            onChangeState.value("", null)
                            typing = null
                            expanded = false
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear $label")
                        }
                    }
                }
            } else {
                { Icon(Icons.Default.Lock, contentDescription = null) }
            },
        )
        // Dropdown of options, sized to the field's width.
        AppMenu(
            expanded = expanded && enabled && picker != null,
            onDismissRequest = { expanded = false; typing = null },
            modifier = Modifier
                .width(with(LocalDensity.current) { anchorWidth.toDp() })
                .heightIn(max = 320.dp),
            properties = PopupProperties(focusable = false),
        ) {
            // The popup is not focusable, so focus stays in the text field and typing and arrow
            // keys keep working while the menu is open.
            PickerOptions(shown, loading, pick, picker, highlight)
        }
    }
}

/**
 * Render a polymorphic relation as a choice of target type plus the
 * [RelationshipPicker] for the selected type. [onType]/[onIdentity] write the row.
 */
@Composable
fun PolymorphicRelationshipField(
    polymorphic: PolymorphicSpec,
    selectedType: String?,
    value: String,
    itemLabel: String?,
    onType: (String?) -> Unit,
    onIdentity: (String, String, String?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
) {
    // Picking the already-selected type is a no-op; a change clears the identity.
    SegmentedButtonGroup(
        options = polymorphic.types,
        selected = selectedType,
        onSelect = { type ->
            if (type != selectedType) {
                // The type is written first, and then the identity is cleared, because an id from
                // the previous type cannot belong to the new one.
                onType(type)
                onIdentity(type ?: "", "", null)
            }
        },
        enabled = enabled,
        modifier = modifier,
        label = { type ->
            Text(
                text = polymorphic.typeLabelOf(type).uppercase(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
    )
    // With no type chosen there is no relationship to pick from, so only the error is shown.
    if (selectedType == null) {
        ShownError(error)
        return
    }
    RelationshipPicker(
        relationship = polymorphic.relationshipOf(selectedType),
        value = value,
        valueLabel = itemLabel,
        onChange = { id, shown -> onIdentity(selectedType, id, shown) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        error = error,
    )
}

/**
 * Select row [row]: reports its id and display label through [change], passes the row to [onRow],
 * clears the typed text and closes the dropdown.
 */
internal fun selectRow(
    picker: PickerSpec?,
    onRow: ((JsonObject) -> Unit)?,
    change: State<(String, String) -> Unit>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    row: JsonObject,
) {
    // A row with no id is reported with an empty id, and without a picker the label is built from
    // an empty field list.
    change.value(pid(row) ?: "", rowLabel(row, picker?.displayFields ?: emptyList()))
    onRow?.invoke(row)
    // Typed text is reset to null, the same state the clear button leaves.
    typing.value = null
    expanded.value = false
}

/**
 * The "clear"/"open" trailing row. The clear button only shows while a value is set and the
 * field is focused or hovered; the open button toggles the dropdown.
 */
@Composable
internal fun pickerRowContent(
    value: String,
    change: State<(String, String) -> Unit>,
    label: String,
    focused: MutableState<Boolean>,
    hovered: State<Boolean>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (value.isNotEmpty() && (focused.value || hovered.value)) {
            val onClear =
                remember(change) {
                    {
                        // Clearing reports an empty id and label but leaves the dropdown open or
                        // closed as it was.
                        change.value("", "")
                        typing.value = null
                    }
                }
            IconButton(
                modifier = Modifier.size(32.dp).semantics { contentDescription = "Clear $label" },
                onClick = onClear,
            ) {}
        }
        // Toggles from the value current at click time.
        val onOpen = remember { { expanded.value = !expanded.value } }
        IconButton(
            modifier = Modifier.size(32.dp).semantics { contentDescription = "Open $label" },
            onClick = onOpen,
        ) {}
    }
}

// Focus handler of the RelationshipPicker box: tracks focus, opens the menu on focus gain
// and settles the menu state in a coroutine on focus loss.
private fun onPickerFocusChanged(
    scope: CoroutineScope,
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    state: FocusState,
) {
    // Stored first, because the coroutine below reads this value rather than the one from this
    // event.
    focused.value = state.isFocused
    if (state.isFocused) {
        expanded.value = true
    } else {
        // The close is decided inside a coroutine, so if focus returns before it runs, the menu
        // stays open and typing is kept.
        scope.launch {
            if (!focused.value) {
                expanded.value = false
                typing.value = false
            }
        }
    }
}

// Dropdown menu content of RelationshipPicker: a loading row, an empty row, or one item per offered row
// with the keyboard-highlighted row drawn on a raised surface.
@Composable
private fun ColumnScope.PickerOptions(
    offered: List<JsonObject>,
    loading: Boolean,
    pick: (JsonObject) -> Unit,
    picker: PickerSpec?,
    highlighted: Int,
) {
    // The loading row shows only while nothing is offered, so rows that are already listed stay
    // visible during a reload.
    if (offered.isEmpty() && loading) {
        DropdownMenuItem(
            text = { Text("Loading…") },
            onClick = {},
            enabled = false,
        )
    } else if (offered.isEmpty()) {
        DropdownMenuItem(
            text = { Text("No matches") },
            onClick = {},
            enabled = false,
        )
    } else {
        // A highlighted index outside the list's range marks no row.
        offered.forEachIndexed { i, row ->
            val modifier = if (i == highlighted) {
                Modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest)
            } else {
                Modifier
            }
            DropdownMenuItem(
                text = { pickerItemContent(row, picker) },
                onClick = { pick(row) },
                modifier = modifier.heightIn(max = MENU_ROW),
            )
        }
    }
}

// Label of one offered row, built from the picker's display fields.
@Composable
private fun pickerItemContent(
    row: JsonObject,
    picker: PickerSpec?,
) {
    // With no picker spec, the label is built from an empty list of display fields.
    Text(rowLabel(row, picker?.displayFields ?: emptyList()))
}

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
    onChange: (String, String?) -> Unit,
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
                    searchPickerButton(relationship, enabled, open)
                }
            }
            // The dialog is composed only while open, and closing it clears the flag.
            if (isSearchPickerOpen(open)) {
                // The dialog title uses the relationship's own label.
                SearchDialog(
                    target = target,
                    search = search,
                    label = relationship.label,
                    onClose = { open.value = false },
                    onPick = { row ->
                        onSearchRowPicked(onChange, relationship, onRow, open, row)
                    },
                )
            }
        }
    }
}

@Composable
fun SearchDialog(
    target: EntitySpec,
    search: SearchDialogSpec,
    label: String,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
) {
    val list = rememberListController(target, search.columns, search.document, null)
    val state = list.uiState.collectAsStateWithLifecycle()
    // Platform default width is turned off so the Surface's own 24 dp padding and 1200 dp cap
    // decide the dialog width.
    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        ShortcutLayer {
            Surface(
                modifier = Modifier.padding(24.dp).widthIn(max = 1200.dp).fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                tonalElevation = 6.dp,
            ) {
                SearchDialogContent(label, list, state, onPick, onClose)
            }
        }
    }
}

// Icon button that opens the search dialog, also reachable through a keyboard shortcut.
@Composable
private fun searchPickerButton(relationship: RelationshipSpec, enabled: Boolean, openState: MutableState<Boolean>, ) {
    IconButton(
        onClick = { setSearchPickerOpen(openState, true) },
        modifier = Modifier.semantics {
            // The icon has no description of its own, so this is the button's accessible name. The
            // shortcut shares the button's enabled flag.
            contentDescription = "Find " + relationship.label
        }.shortcut({ setSearchPickerOpen(openState, true) }, enabled = enabled),
        enabled = enabled,
    ) {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
}

private fun isSearchPickerOpen(openState: MutableState<Boolean>) = openState.value
private fun setSearchPickerOpen(openState: MutableState<Boolean>, value: Boolean) {
  openState.value = value
}
private fun onSearchRowPicked(onChange: (String, String) -> Unit, relationship: RelationshipSpec, onRow: ((JsonObject) -> Unit)?, openState: MutableState<Boolean>, row: JsonObject, ) {
  // The dialog closes before the pick is reported, so it stays closed even if onChange or onRow
  // throws.
  setSearchPickerOpen(openState, false)
  // A row without a pid is reported with an empty id. The label comes from the relationship's
  // displayFields.
  onChange(pid(row) ?: "", rowLabel(row, relationship.displayFields))
  // The optional onRow gets the full row after the id and label have been passed on.
  onRow?.invoke(row)
}
private fun searchDialogUiState(state: State<ListUiState>) = state.value

// Layout of the search dialog: its title, the scrollable list of matches and the
// footer with the cancel button.
@Composable
private fun SearchDialogContent(
    label: String,
    list: ListController,
    stateDelegate: State<ListUiState>,
    onPick: (JsonObject) -> Unit,
    onClose: () -> Unit,
) {
    Column {
        Text(
            "Find $label",
            Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        HorizontalDivider()
        // Scrollable results.
        Column(Modifier.heightIn(max = 640.dp).verticalScroll(rememberScrollState()).padding(24.dp)) {
            // The pick callback ignores its string argument and reads the rows of stateDelegate at
            // click time, so the index must fall within that current list. It is remembered on both keys
            // so CrudList keeps the same lambda until the delegate or onPick changes.
            CrudList(
                list,
                remember(stateDelegate, onPick) {
                    { _: String, index: Int ->
                        onPick(searchDialogUiState(stateDelegate).rows[index])
                    }
                },
                embedded = true,
            )
        }
        HorizontalDivider()
        // Arrangement.End keeps the button at the right edge.
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            // The cancel shortcut and a click both run the same onClose.
            TextButton(onClose, Modifier.shortcut(onClose, action = ShortcutAction.CANCEL)) { Text("Cancel") }
        }
    }
}

/**
 * Builds a [ListController] wired to the repository + session + registry, and loads it at startup.
 */
@Composable
fun rememberListController(
    spec: EntitySpec,
    columns: List<ColumnSpec>,
    document: String?,
    linkedTo: LinkedTo?,
    readAll: (suspend () -> List<kotlinx.serialization.json.JsonObject>)? = null,
): ListController {
    val repo = koinInject<EntityRepository>()
    val sessions = koinInject<SessionStore>()
    val entityRegistry = koinInject<EntityRegistry>()
    // This scope is cancelled when this composable leaves composition, so controller work stops
    // with it.
    val scope = rememberCoroutineScope()
    // Keyed on spec.name rather than spec, so a changed readAll or a spec with the same name keeps
    // the old controller.
    val controller = remember(spec.name, columns, document, linkedTo) {
        ListController(
            spec = spec, columns = columns, document = document, linkedTo = linkedTo,
            repository = repo, sessions = sessions, scope = scope,
            context = CellContext(spec, entityRegistry.names, entityRegistry), readAll = readAll,
        )
    }
    // Reloads once per new controller, not on every recomposition.
    LaunchedEffect(controller) { controller.reload() }
    return controller
}
