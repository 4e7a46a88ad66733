package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.keys.shortcut
import kotlin.math.max
import kotlinx.coroutines.delay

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
                .shortcut { onClick() },
        ) {
            icon()
        }
    }
}

@Composable
fun SpherePanel(
    sphere: SphereSpec,
    layer: LayerState,
    shown: Shown,
    selected: NodeRef,
    dark: Boolean,
    moreAvailable: Boolean,
    noTables: Boolean,
    onChange: ((LayerState) -> LayerState) -> Unit,
    onSelect: (NodeRef) -> Unit,
    onExpand: (NodeRef) -> Unit,
    onTyping: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // getValue throws if the layer's entity is not in the sphere.
    val type = sphere.nodes.getValue(layer.entity)
    // Applies a change to the layer's table query.
    val setQuery: ((TableQuery) -> TableQuery) -> Unit = { change ->
        onChange { l -> l.copy(query = change(l.query)) }
    }
    // The search field edits a local term that is pushed into the query,
    // debounced for table layers.
    val searchTermState = remember(layer.id) { mutableStateOf(layer.query.search) }
    var searchTerm by searchTermState
    LaunchedEffect(layer.id, layer.query.search) { searchTerm = layer.query.search }
    LaunchedEffect(searchTerm) {
        // Skips terms already in the query, such as the echo from the sync above, so the page is
        // not reset.
        if (searchTerm == layer.query.search) return@LaunchedEffect
        // Each new term restarts this effect and cancels the pending delay, so table layers only
        // query once typing pauses for 350 ms. Other layers update at once.
        if (layer.kind == NodeKind.TABLE) delay(350)
        // A new search starts again from the first page.
        setQuery { it.copy(search = searchTerm, page = 0) }
    }

    val line = when (layer.kind) {
        NodeKind.TENANT -> sphere.label + " · ${shown.total} table" + if (shown.total == 1) "" else "s"
        NodeKind.TABLE -> layer.linked?.let { "${type.plural} linked to ${it.of}, a page at a time" }
            ?: "${type.plural} · every row, a page at a time"
        NodeKind.ROW -> "${type.label} · what it is linked to"
    }
    // Rounds up to whole pages and never shows fewer than one, so 45 rows at 20 per page give 3
    // pages and 0 rows give 1.
    val pages = max(1, (shown.total + layer.query.size - 1) / layer.query.size)
    // Zero-based page index, so offset 40 at 20 per page is page 2.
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
