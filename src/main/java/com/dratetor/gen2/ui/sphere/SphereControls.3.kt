package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.keys.typedIn

// The sphere panel's content column: the hub header, the search, sort and
// filter controls, the paging row and the list of nodes on show.
@Composable
private fun SpherePanelContent(
    layer: LayerState,
    shown: Shown,
    selected: NodeRef?,
    onExpand: (ViewNode) -> Unit,
    onSelect: (ViewNode) -> Unit,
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
        if (layer.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            // Reserves the same 2 dp the progress bar takes, so the controls below do not shift
            // when loading starts or stops.
            Spacer(Modifier.height(2.dp))
        }
        HorizontalDivider()
        // The controls are capped at 360 dp and scroll inside that limit, so a long set of filters
        // cannot push the node list off screen.
        Column(
            Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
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
            // Exact match only matters once there is a term; a blank or all-space term hides the
            // box. Toggling it goes back to the first page, since the result set changes.
            if (layer.kind == NodeKind.TABLE && term.value.trim() != "") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = layer.query.exact,
                        onCheckedChange = { checked -> setQuery { it.copy(exact = checked, page = 0) } },
                    )
                    Text("Exact match", style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (layer.kind == NodeKind.TABLE) {
                // Any change of sort starts again from page 0, so the view never stays on a page
                // that only existed under the old order.
                TableSort(layer, type) { change -> setQuery { change(it).copy(page = 0) } }
            } else {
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
            // Paging is only offered below the tenant layer. At the tenant layer the list is
            // narrowed by the All tables switch instead, which keeps the current page.
            if (layer.kind != NodeKind.TENANT) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { setQuery { it.copy(page = page - 1) } },
                        modifier = Modifier.semantics { contentDescription = "Previous page" },
                        enabled = page > 0,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                    }
                    // The from index is zero-based, so it shows one higher, and the upper end is
                    // clamped to the total. For example, from = 20, size = 10, total = 25 gives
                    // "21–25 of 25".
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
            if (noTables) {
                Alert(
                    "Your menu shows no screen over a table this sphere can draw. A master user of the tenant can grant you screens.",
                    AlertKind.INFO,
                )
            }
        }
        HorizontalDivider()
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .semantics { contentDescription = "Nodes on show" },
        ) {
            // LazyColumn requires the keys to be unique within shown.nodes and throws on a
            // duplicate.
            items(shown.nodes, key = { it.key }) { node ->
                NodeRow(node, layer, selected, onExpand, onSelect, dark)
            }
            // The empty message appears only once loading has finished and no error is shown, so
            // it never stands beside the spinner or the error alert.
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
