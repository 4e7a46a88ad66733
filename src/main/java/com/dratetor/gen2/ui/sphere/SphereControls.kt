/*
 * Draws the on-screen controls around a sphere view: the breadcrumb trail and view buttons along
 * the top, the side panel for searching, sorting, filtering and paging the current layer, and the
 * card that shows one node's details. None of these composables owns the sphere state. Each one
 * reads a LayerState, Shown or ViewNode and reports changes through callbacks. Layer edits go up
 * as functions from the old LayerState to the new one, and query edits are wrapped in the same
 * form by setQuery. Most query edits also move the page back to the first one, so the visible
 * range never points past the new, smaller result.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.common.Tooltip
import kotlin.math.max
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.keys.typedIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.InputChip
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.keys.ShortcutRole
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.rounded.Close
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button

/**
 * Draws a filled circle in the colour that colorOf resolves from the string, 9 dp across by
 * default. The trail and the panel rows use it as a colour key next to a label.
 */
@Composable
internal fun Dot(color: String, size: Int = 9) {
    Box(Modifier.size(size.dp).background(colorOf(color), CircleShape))
}

/** Top-left sphere trail + top-right view controls rail (+ / − / reset / panel toggle). */
@Composable
fun SphereToolbar(
    sphere: SphereSpec,
    trail: List<LayerState>,
    dark: Boolean, compact: Boolean, panelOpen: Boolean,
    onWalkBack: (Int) -> Unit, onZoom: (Double) -> Unit, onReset: () -> Unit,
    onTogglePanel: () -> Unit
) {
    // The trail Box takes all the width the view-button rail leaves over, so a long trail scrolls
    // sideways instead of pushing the rail off screen.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Glass(Modifier.semantics { contentDescription = "${sphere.label} trail" }) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Each trail entry is one layer of the walk, and its index is what onWalkBack
                    // receives. The last entry is the layer on show, so it is bold and disabled:
                    // walking back to where you already are does nothing.
                    trail.forEachIndexed { i, l ->
                        val last = i == trail.size - 1
                        // The chevron goes only between entries, so a trail of n layers shows n -
                        // 1 arrows.
                        if (i > 0) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp))
                        // The tenant entry takes the theme's primary colour, while table and row
                        // entries use their hub's colour, adjusted for dark mode by tableColor.
                        val col = when (l.kind) {
                            NodeKind.TENANT -> MaterialTheme.colorScheme.primary.hex()
                            else -> tableColor(l.hub.color, dark)
                        }
                        // The same lambda serves the keyboard shortcut and the click, and both use
                        // the same enabled flag, so the current layer cannot be walked to either
                        // way.
                        val walk = { onWalkBack(i) }
                        TextButton(modifier = Modifier.shortcut(walk, enabled = !last),
                            onClick = walk, enabled = !last) {
                            Dot(col); Spacer(Modifier.width(6.dp))
                            // The label width is capped, at 120 dp when compact and 220 dp
                            // otherwise, so one long name cannot fill the whole trail. Longer
                            // names end in an ellipsis.
                            Text(l.hub.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = if (compact) 120.dp else 220.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (last) FontWeight.Bold else FontWeight.Medium)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Glass {
            Row(verticalAlignment = Alignment.Top) {
                // The tooltip and accessibility label follow panelOpen, so they always name the
                // action that a click will perform next.
                ViewButton(if (panelOpen) "Hide the panel" else "Show the panel",
                    onClick = onTogglePanel) {
                    Icon(Icons.Filled.ViewSidebar, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
                // Zoom in and zoom out pass factors that are near reciprocals, 0.75 and 1.33 (0.75
                // × 1.33 = 0.9975), so one step in followed by one step out comes back almost
                // exactly.
                ViewButton("Zoom in", onClick = { onZoom(0.75) }) {
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
                ViewButton("Zoom out", onClick = { onZoom(1.33) }) {
                    Icon(Icons.Filled.Remove, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
                // This button does not scale the view; it calls onReset instead.
                ViewButton("Show the whole sphere", onClick = onReset) {
                    Icon(Icons.Filled.CenterFocusStrong, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
            }
        }
    }
}

/**
 * Wraps an icon in a 36 dp IconButton with a tooltip. The label doubles as the content
 * description, and the click is also bound as a keyboard shortcut, so the label, screen reader
 * text and shortcut all come from one place.
 */
@Composable
private fun ViewButton(
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Tooltip(label) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(36.dp)
                .semantics { contentDescription = label }
                .shortcut(onClick),
        ) {
            icon()
        }
    }
}

/**
 * Builds the side panel for one layer. It works out the subtitle and the paging numbers, keeps the
 * search field's local text and its debounce, and hands all of it to SpherePanelContent. onChange
 * receives a function that rewrites the LayerState, and onTyping reports whether a text field has
 * focus.
 */
@Composable
fun SpherePanel(
    sphere: SphereSpec,
    layer: LayerState,
    shown: Shown,
    selected: NodeRef?,
    dark: Boolean,
    moreAvailable: Boolean,
    noTables: Boolean,
    onChange: ((LayerState) -> LayerState) -> Unit,
    onSelect: (NodeRef) -> Unit,
    onExpand: (NodeRef) -> Unit,
    onTyping: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // getValue throws if the layer's entity is not a key of sphere.nodes, so every layer must
    // belong to a node type that this sphere declares.
    val type = sphere.nodes.getValue(layer.entity)
    // Applies a change to the layer's table query.
    val setQuery: ((TableQuery) -> TableQuery) -> Unit = { change ->
        onChange { l -> l.copy(query = change(l.query)) }
    }
    // The search field edits a local term that is pushed into the query,
    // debounced for table layers.
    val searchTermState = remember(layer.id) { mutableStateOf(layer.query.search) }
    // The field state is keyed on layer.id. Moving to another layer starts from that layer's
    // stored search instead of carrying over text typed on the previous one.
    var searchTerm by searchTermState
    // Pulls the term back in line whenever the layer's stored search changes from outside, for
    // example after a walk back or a reset.
    LaunchedEffect(layer.id, layer.query.search) { searchTerm = layer.query.search }
    // This effect restarts on every keystroke, which cancels any delay still pending. On a table
    // layer only a term that stays unchanged for 350 ms reaches the query, so typing "acme" fires
    // one query, not four.
    LaunchedEffect(searchTerm) {
        // Ends the effect early when the term already matches the query, such as right after the
        // sync above. Without this check, each outside change would be written straight back with
        // the page reset to 0.
        if (searchTerm == layer.query.search) return@LaunchedEffect
        if (layer.kind == NodeKind.TABLE) delay(350)
        // A new search starts again at the first page, since the old page number may lie beyond
        // the new result.
        setQuery { it.copy(search = searchTerm, page = 0) }
    }

    // The subtitle depends on the layer kind. A tenant layer with 3 tables reads "<label> · 3
    // tables", and with 1 it drops the "s". A table layer reached through a link names what it is
    // linked to.
    val line = when (layer.kind) {
        NodeKind.TENANT -> sphere.label + " · ${shown.total} table" + if (shown.total == 1) "" else "s"
        NodeKind.TABLE -> layer.linked?.let { "${type.plural} linked to ${it.of}, a page at a time" }
            ?: "${type.plural} · every row, a page at a time"
        NodeKind.ROW -> "${type.label} · what it is linked to"
    }
    // This is a ceiling division with a floor of one page. With 45 in total and a page size of 20,
    // (45 + 19) / 20 = 3 pages. A total of 0 gives 0, which max raises to 1, so the page text
    // never reads "of 0".
    val pages = max(1, (shown.total + layer.query.size - 1) / layer.query.size)
    // The page index is derived from the first shown offset, not taken from the query. An offset
    // of 40 with a size of 20 gives page 2, the third page.
    val page = shown.from / layer.query.size
    Glass(modifier.semantics {
        contentDescription = "${sphere.label} panel"
    }) {
        SpherePanelContent(
            layer,
            shown,
            selected,
            onExpand,
            onSelect,
            dark,
            line,
            onTyping,
            searchTermState,
            type,
            setQuery,
            onChange,
            moreAvailable,
            sphere,
            noTables,
            page,
            layer.query.size,
            pages,
        )
    }
}

// The sphere panel's content column: the hub header, the search, sort and
// filter controls, the paging row and the list of nodes on show.
@Composable
private fun SpherePanelContent(
    layer: LayerState,
    shown: Shown,
    selected: NodeRef?,
    onExpand: (NodeRef) -> Unit,
    onSelect: (NodeRef) -> Unit,
    dark: Boolean,
    subtitle: String,
    onTyping: (Boolean) -> Unit,
    term: MutableState<String>,
    type: SphereNodeType,
    setQuery: ((TableQuery) -> TableQuery) -> Unit,
    onChange: ((LayerState) -> LayerState) -> Unit,
    moreAvailable: Boolean,
    sphere: SphereSpec,
    noTables: Boolean,
    page: Int,
    size: Int,
    pages: Int,
) {
    // The header and filter controls sit above a divider, and the node list sits below it. The
    // controls area is capped at 360 dp and scrolls on its own, so a long filter list cannot push
    // the node list out of view.
    Column {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp)) {
            Text(
                layer.hub.text,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A 2 dp spacer takes the place of the 2 dp progress bar when nothing is loading, so the
        // layout keeps its height and does not jump.
        if (layer.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            Spacer(Modifier.height(2.dp))
        }
        HorizontalDivider()
        Column(
            Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The field writes only the shared local term. The debounced effect in SpherePanel
            // moves it into the query. typedIn and the focus report let the caller know that keys
            // are going to text, not to shortcuts.
            OutlinedTextField(
                value = term.value,
                onValueChange = { term.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .typedIn()
                    .onFocusChanged { onTyping(it.isFocused) },
                label = {
                    Text(
                        when (layer.kind) {
                            NodeKind.TENANT -> "Find a table"
                            NodeKind.TABLE -> "Search ${type.plural.lowercase()}"
                            NodeKind.ROW -> "Search what is linked"
                        }
                    )
                },
                singleLine = true,
            )
            // The exact-match box appears only on table layers once the search text is not blank.
            // Toggling it goes back to the first page.
            if (layer.kind == NodeKind.TABLE && term.value.trim() != "") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = layer.query.exact,
                        onCheckedChange = { checked -> setQuery { it.copy(exact = checked, page = 0) } },
                    )
                    Text("Exact match", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Table layers sort by a column, through TableSort. Tenant and row layers have a fixed
            // three-way order instead. Every sort change is wrapped so that it also resets the
            // page to 0.
            if (layer.kind == NodeKind.TABLE) {
                TableSort(layer, type) { change -> setQuery { change(it).copy(page = 0) } }
            } else {
                // The option values must match names of Order, because valueOf turns the chosen
                // value back into the enum and throws on any other name. Only the label of LINKS
                // changes with the layer kind.
                SelectField(
                    "Order",
                    layer.order.name,
                    listOf(
                        SelectOption("LINKS", if (layer.kind == NodeKind.TENANT) "Menu order" else "By link"),
                        SelectOption("AZ", "Name, A to Z"),
                        SelectOption("ZA", "Name, Z to A"),
                    ),
                    { value ->
                        onChange { l ->
                            l.copy(query = l.query.copy(page = 0), order = Order.valueOf(value))
                        }
                    },
                    Modifier.fillMaxWidth(),
                )
            }
            if (layer.kind == NodeKind.TABLE) {
                TableFilters(layer, type, onTyping) { change -> setQuery { change(it).copy(page = 0) } }
            }
            // The all-tables switch shows only on the tenant layer, and only when the caller says
            // more tables are available than the default set.
            if (layer.kind == NodeKind.TENANT && moreAvailable) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = layer.showMore,
                        onCheckedChange = { on -> onChange { it.copy(showMore = on) } },
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("All tables", style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (layer.kind == NodeKind.ROW) {
                LinkChips(sphere, layer, dark, onChange)
            }
            // Tenant layers have no paging row. Table and row layers page through setQuery, and
            // the arrows are disabled at the first and last page as derived in SpherePanel.
            if (layer.kind != NodeKind.TENANT) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { setQuery { it.copy(page = page - 1) } },
                        modifier = Modifier.semantics { contentDescription = "Previous page" },
                        enabled = page > 0,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                    }
                    // The range is 1-based and clipped to the total. An offset of 40, a size of 20
                    // and a total of 45 show "41–45 of 45", and an empty result shows "None".
                    Text(
                        if (shown.total == 0) "None"
                        else "${shown.from + 1}\u2013${minOf(shown.from + size, shown.total)} of " +
                            localeText(shown.total.toString(), LocaleKind.COUNT),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    IconButton(
                        onClick = { setQuery { it.copy(page = page + 1) } },
                        modifier = Modifier.semantics { contentDescription = "Next page" },
                        enabled = page < pages - 1,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    // Changing the page size goes back to page 0, because the old page index would
                    // point at a different offset under the new size.
                    SelectField(
                        "Per page",
                        size.toString(),
                        PAGE_SIZES.map { SelectOption(it.toString(), it.toString()) },
                        { value -> setQuery { it.copy(page = 0, size = value.toInt()) } },
                        Modifier.width(96.dp),
                    )
                }
            }
            layer.error?.let {
                Alert(it, AlertKind.ERROR)
            }
            // noTables comes from the caller. When it is set, this explains that the menu grants
            // no screen over a drawable table, and the error alert above, if any, still shows.
            if (noTables) {
                Alert(
                    "Your menu shows no screen over a table this sphere can draw. A master user of the tenant can grant you screens.",
                    AlertKind.INFO,
                )
            }
        }
        HorizontalDivider()
        // Each item key must be unique within shown.nodes, because LazyColumn refuses duplicate
        // keys. The key also lets a row keep its state while the list reorders.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .semantics { contentDescription = "Nodes on show" },
        ) {
            items(shown.nodes, key = { it.key }) { node ->
                NodeRow(node, layer, selected, onExpand, onSelect, dark)
            }
            // The empty message shows only when the list is settled: nothing is loading, there is
            // no error, and no nodes came back. This keeps it from flashing during a fetch or
            // repeating an error.
            if (!layer.loading && shown.nodes.isEmpty() && layer.error == null) {
                item {
                    Text(
                        when (layer.kind) {
                            NodeKind.TENANT -> "No tables."
                            NodeKind.TABLE -> "No rows."
                            NodeKind.ROW -> "Nothing linked that you may read."
                        },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Shows short text as a bold pill on the surface-variant colour.
 */
@Composable
internal fun Badge(text: String) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Uses the declared label of the field when the node type lists it, and otherwise falls back to
 * humanize on the raw field name.
 */
private fun labelOf(type: SphereNodeType, field: String): String =
    type.fields.firstOrNull { it.name == field }?.label ?: humanize(field)

/**
 * A declared option label is used only when it exists and differs from the raw value. Given
 * {"open": "open"}, the value "open" still goes through humanize, as an unlabelled value would.
 */
private fun optionText(field: SphereField?, value: String): String {
    val label = field?.optionLabels?.get(value)
    return if (label != null && label != value) label else humanize(value)
}

/**
 * Sort controls for a table layer: a column picker and a direction toggle. Both report a
 * TableQuery change through onQuery, which the caller wraps with a page reset.
 */
@Composable
private fun TableSort(layer: LayerState, type: SphereNodeType, onQuery: ((TableQuery) -> TableQuery) -> Unit) {
    val paged = type.paged
    // Only the keys of the paged metadata's orderBy can be sorted on. A type with no paged
    // metadata offers just "As stored".
    val orderBy = paged?.orderBy?.keys ?: emptySet()
    // The column "lck" is left out of the sort list, and TableFilters leaves it out of the filter
    // list in the same way.
    val fields = orderBy.filter { it != "lck" }
    val sort = layer.query.sort
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The empty value stands for "As stored" and clears the sort to null. Picking a column
        // keeps the current direction, so switching columns while descending stays descending.
        SelectField(
            label = "Sort by",
            value = sort?.field ?: "",
            options = listOf(SelectOption("", "As stored")) + fields.map { SelectOption(it, labelOf(type, it)) },
            onSelect = { v -> onQuery { it.copy(sort = if (v.isEmpty()) null else SphereSort(v, sort?.descending ?: false)) } },
            modifier = Modifier.weight(1f),
        )
        // The direction button does nothing and is disabled without a sort. It reads sort from
        // this composition, so it flips the direction that the button shows.
        OutlinedButton(
            onClick = { if (sort != null) onQuery { it.copy(sort = sort.copy(descending = !sort.descending)) } },
            enabled = sort != null,
            modifier = Modifier.width(76.dp).semantics {
                // The description names both the current direction and the one a click switches
                // to.
                contentDescription = if (sort?.descending == true) "Descending: switch to ascending" else "Ascending: switch to descending"
            },
        ) { Text(if (sort?.descending == true) "Desc" else "Asc") }
    }
}

/** Controls whose values are ordered, so they get an operator picker (number / date / datetime). */
private val ORDERED_CONTROLS = setOf("number", "date", "datetime")

/** The active-filter chips plus the compact "add filter" controls for a paged table. */
@Composable
private fun TableFilters(layer: LayerState, type: SphereNodeType, onTyping: (Boolean) -> Unit, onQuery: ((TableQuery) -> TableQuery) -> Unit) {
    // With no paged metadata, or no field that is both filterable and not "lck", no filter
    // controls are drawn at all.
    val meta = type.paged ?: return
    val fields = type.fields.filter { it.name in meta.filterBy && it.name != "lck" }
    if (fields.isEmpty()) return
    // Add-filter form state, reset when the layer changes.
    var field by remember(layer.id) { mutableStateOf("") }
    // The form starts with EQ, and every reset returns to EQ, so fields that are not ordered and
    // never show the picker still carry a valid operator.
    var operator by remember(layer.id) { mutableStateOf(Operator.EQ) }
    var value by remember(layer.id) { mutableStateOf("") }
    // chosen is null until a field is picked, and while it is null the value row and the add
    // button stay hidden.
    val chosen = fields.find { it.name == field }
    // Only ordered (number / date / datetime) columns get an operator picker.
    val ordered = chosen != null && chosen.control in ORDERED_CONTROLS
    // New filters are appended to this list, so filters on the same field, or even identical ones,
    // can stack.
    val filters = layer.query.filters
    val addFilter = {
        if (chosen != null) {
            // Only ordered columns keep the picked operator. Any other column is filtered with EQ,
            // whatever operator is left in state.
            val op = if (ordered) operator else Operator.EQ
            onQuery { it.copy(filters = filters + SphereFilter(chosen.name, op, value), page = 1) }
            // After adding, the form clears, so the next filter starts from a blank field, value
            // and operator.
            field = ""; operator = Operator.EQ; value = ""
        }
        Unit
    }
    // Resolve a filter's value chip: the option label, Yes/No for a boolean, else the raw value.
    val filterValueText: (SphereFilter) -> String = { f ->
        val df = fields.find { it.name == f.field }
        when {
            // A value listed among the field's options shows its option label. A checkbox field
            // shows "true" as Yes and any other value as No. Anything else shows as stored.
            df != null && f.value in df.options -> optionText(df, f.value)
            df?.control == "checkbox" -> if (f.value == "true") "Yes" else "No"
            else -> f.value
        }
    }
    // Filter chips above the add-filter controls.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Active filters — chip-style, click to remove.
        if (filters.isNotEmpty()) {
            // Each chip removes its own filter by position. The query gets the list without that
            // index, so removing the second of two identical filters leaves the first in place.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                filters.forEachIndexed { index, f ->
                    val fieldLabel = fields.find { it.name == f.field }?.label ?: f.field
                    InputChip(
                        selected = false,
                        onClick = { onQuery { q -> q.copy(filters = filters.filterIndexed { i, _ -> i != index }, page = 1) } },
                        label = { Text("$fieldLabel ${f.operator.label} ${filterValueText(f)}") },
                        trailingIcon = { Icon(Icons.Filled.Close, null) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Picking a field clears the value and operator, so a value typed for one column is
            // not sent against another.
            SelectField("Filter", field, fields.map { SelectOption(it.name, it.label) },
                { field = it; value = ""; operator = Operator.EQ }, Modifier.weight(1.2f))
            // The operator picker shows only for number, date and datetime controls, and lists
            // every Operator entry.
            if (ordered) {
                SelectField("Is", operator.name, Operator.entries.map { SelectOption(it.name, it.label) },
                    { operator = Operator.valueOf(it) }, Modifier.width(72.dp))
            }
        }
        chosen?.let { def ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The checks run in order, so a field with declared options always gets the option
                // picker, even when its control is checkbox or date. Only free-form fields fall
                // through to a text box.
                when {
                    def.options.isNotEmpty() -> SelectField("Value", value,
                        def.options.map { SelectOption(it, optionText(def, it)) }, { value = it }, Modifier.weight(1f))
                    // Boolean column — a Yes/No pick, stored as "true"/"false".
                    def.control == "checkbox" -> SelectField("Value", value,
                        listOf(SelectOption("true", "Yes"), SelectOption("false", "No")), { value = it }, Modifier.weight(1f))
                    // Date / DateTime column — a date picker instead of typing the value.
                    def.control == "date" || def.control == "datetime" -> DateField(
                        "Value", value, { value = it },
                        kind = if (def.control == "date") DateKind.DATE else DateKind.DATETIME,
                        modifier = Modifier.weight(1f),
                        role = ShortcutRole.BUTTON)
                    else -> OutlinedTextField(value, { value = it }, Modifier.weight(1f).typedIn().onFocusChanged { onTyping(it.isFocused) },
                        label = { Text("Value") }, singleLine = true)
                }
                // The add button and its shortcut share the same rule: both are disabled until the
                // value has non-blank text.
                OutlinedButton(addFilter, enabled = value.trim().isNotEmpty(),
                    modifier = Modifier.shortcut(addFilter, enabled = value.trim().isNotEmpty())) {
                    Icon(Icons.Filled.Add, null)
                }
            }
        }
    }
}

private fun readFilterField(field: MutableState<String>): String = field.value
private fun writeFilterField(field: MutableState<String>, s: String) { field.value = s }
private fun readFilterOperator(operator: MutableState<Operator>): Operator = operator.value
private fun writeFilterOperator(operator: MutableState<Operator>, value: Operator) { operator.value = value }
private fun writeFilterValue(value: MutableState<String>, s: String) { value.value = s }
private fun readFilterValue(value: MutableState<String>): String = value.value

private fun submitFilter(
    chosen: SphereField?,
    onQuery: ((TableQuery) -> TableQuery) -> Unit,
    value: MutableState<String>,
    filters: List<SphereFilter>,
    ordered: Boolean,
    field: MutableState<String>,
    operator: MutableState<Operator>,
) {
    if (chosen != null && readFilterValue(value).trim() != "") {
        onQuery { q -> buildFilterQuery(filters, ordered, field, operator, value, q) }
        writeFilterValue(value, "")
    }
}

private fun buildFilterQuery(
    filters: List<SphereFilter>,
    ordered: Boolean,
    field: MutableState<String>,
    operator: MutableState<Operator>,
    value: MutableState<String>,
    q: TableQuery,
): TableQuery {
    val filterOperator = if (ordered) readFilterOperator(operator) else Operator.EQ
    return q.copy(filters = filters + SphereFilter(readFilterField(field), filterOperator, readFilterValue(value).trim()))
}

private fun removeFilterAt(onQuery: ((TableQuery) -> TableQuery) -> Unit, filters: List<SphereFilter>, i: Int) {
    onQuery { q -> q.copy(filters = filters.filterIndexed { j, _ -> j != i }) }
}

/** Distinct link fields present on the layer's nodes, as toggleable chips. */
@Composable
private fun LinkChips(
    sphere: SphereSpec,
    layer: LayerState,
    dark: Boolean,
    onChange: ((LayerState) -> LayerState) -> Unit,
) {
    // Collects the link fields found on the layer's nodes into chips with a label, a colour and a
    // running count. Count is a var so the loop can add to it in place.
    data class Group(val label: String, val color: String, var count: Int)
    // A LinkedHashMap keeps the chips in the order their links first appear among the items.
    val groups = LinkedHashMap<String, Group>()
    for (n in layer.items) {
        /**
         * Nodes without a link are skipped. When no node has one, the function returns before
         * drawing anything.
         */
        val link = n.link ?: continue
        /**
         * The first node seen for a link sets the chip's label and colour. The sphere's colour for
         * the node's entity is preferred over the node's own colour.
         */
        val g = groups.getOrPut(link) {
            Group(n.linkLabel ?: link, sphere.nodes[n.entity]?.color ?: n.color, 0)
        }
        // Linked nodes carry an aggregate count; plain nodes count once.
        g.count += if (n.linked != null) (n.count ?: 0) else 1
    }
    // Nothing is drawn when no item carries a link.
    if (groups.isEmpty()) return
    // The toggle is remembered against onChange, so its lambda stays the same across
    // recompositions until the callback itself changes.
    val toggle = remember(onChange) {
        { field: String ->
            onChange { l ->
                val on = if (l.hidden.contains(field)) l.hidden - field else l.hidden + field
                // Showing or hiding a link returns to page 0, since the set of visible nodes
                // changes.
                l.copy(query = l.query.copy(page = 0), hidden = on)
            }
        }
    }
    Column {
        Text("Links", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A chip whose field is in layer.hidden is dimmed: its swatch passes 0.5 rather than 0
            // to lightenColor, and its label drops to 55% alpha. Clicking the chip flips the field
            // in or out of the hidden set.
            groups.entries.forEach { (field, g) ->
                val hidden = field in layer.hidden
                // The label shows the count from the grouping above. With two plain nodes linked
                // by "owner" and one linked node whose count is 5 linked by "tags", the chips read
                // "owner ·2" and "tags ·5".
                AssistChip(
                    onClick = { toggle(field) },
                    label = { Text("${g.label} ·${g.count}", style = MaterialTheme.typography.labelSmall) },
                    leadingIcon = {
                        Box(Modifier.size(8.dp).background(colorOf(lightenColor(g.color, if (hidden) 0.5f else 0f, dark)), RoundedCornerShape(4.dp)))
                    },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = if (hidden) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainer,
                        labelColor = if (hidden) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f) else MaterialTheme.colorScheme.onSurface,
                    ),
                )
            }
        }
    }
}

/**
 * Floating card for one node. It shows the node's kind, text, caption and status, a row count for
 * tables, fetched detail rows and the expand or open actions. It draws nothing when node is null
 * or carries no colour.
 */
@Composable
internal fun DetailsCard(
    node: ViewNode?,
    state: DetailsState,
    onOpen: () -> Unit,
    canOpen: Boolean,
    onExpand: () -> Unit,
    canExpand: Boolean,
    onClose: () -> Unit,
    dark: Boolean,
    modifier: Modifier,
) {
    val color = node?.color ?: return
    val kindLabel = when (node.kind) {
        NodeKind.TENANT -> "Tenant"
        NodeKind.TABLE -> "Table"
        NodeKind.ROW -> "Row"
    }

    // The shape and uniform modifier take the same corner radius, so the clip and the sizing agree
    // on the card's outline.
    Surface(
        tonalElevation = 16.dp,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(SphereX.UniformCornerRadius),
        modifier = modifier.uniform(SphereX.FloatingCard, SphereX.UniformCornerRadius),
    ) {
        Column {
            // A 4 dp strip in the node's colour tops the card, and the same colour tints the kind
            // label below it.
            Box(Modifier.fillMaxWidth().height(4.dp).background(colorOf(color)))
            Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(
                        kindLabel.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorOf(color),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(node.text, style = MaterialTheme.typography.titleLarge)
                    if (node.caption.isNotEmpty()) Text(
                        node.caption,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = "Close the details" }) {
                    Icon(Icons.Rounded.Close, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
            }
            // The body takes weight with fill set to false. It shrinks and scrolls when the card
            // is height-bound, but leaves the header and action row in view.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The status pill's colour comes from the tone that statusTone assigns to the raw
                // status. Its text is the humanized status.
                node.status?.let { rawStatus ->
                    val tone = colorOf(toneColor(statusTone(rawStatus), dark))
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        contentColor = tone,
                        border = BorderStroke(1.dp, tone),
                    ) {
                        Text(
                            humanize(rawStatus),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Only table nodes show a row count. A null count reads as not counted, and a
                // count of 1 uses the singular: "1 row." against "3 rows.".
                if (node.kind == NodeKind.TABLE) {
                    val count = node.count
                    Text(
                        if (count == null) "Its rows could not be counted."
                        else localeText(count.toString(), LocaleKind.COUNT) + " row" + (if (count == 1) "" else "s") + ".",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // While loading, the fetched rows are hidden and a progress bar shows. An error
                // shows as a warning whether or not loading has finished.
                if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                state.error?.let { Alert(it, AlertKind.WARNING) }
                // Each detail row pairs a label, held to between 96 and 140 dp wide, with a value
                // that takes the rest of the width.
                if (!state.loading) state.rows.forEach { (label, value) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(label, Modifier.widthIn(min = 96.dp, max = 140.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // When neither action is allowed, the action row is left out entirely, so no empty
            // padding appears under the body.
            if (canExpand || canOpen) {
                FlowRow(
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DetailsActions(canExpand, onExpand, canOpen, onOpen, node)
                }
            }
        }
    }
}

/**
 * Action buttons of the details card, laid out in a flow row.
 */
@Composable
private fun FlowRowScope.DetailsActions(
    canExpand: Boolean,
    onExpand: () -> Unit,
    canOpen: Boolean,
    onOpen: () -> Unit,
    node: ViewNode,
) {
    // Each button is bound as a keyboard shortcut as well as a click, and it shows only when its
    // flag allows it.
    if (canExpand) {
        // A table node is labelled with its name; any other node offers to show its links.
        Button(
            onClick = onExpand,
            modifier = Modifier.shortcut(onExpand),
        ) {
            Text(
                if (node.kind == NodeKind.TABLE) {
                    "Open ${node.text}"
                } else {
                    "Show what it links to"
                },
            )
        }
    }
    // Opening in the viewer is the secondary action, so it uses an outlined button beside the
    // filled expand button.
    if (canOpen) {
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.shortcut(onOpen),
        ) {
            Text("Open in viewer")
        }
    }
}
