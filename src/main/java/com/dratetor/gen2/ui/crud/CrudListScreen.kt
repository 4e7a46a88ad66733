package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.data.ExportScreen
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * List of a collection driven by a [spec], with a create action (unless the spec is read-only or has
 * no upsert) and an [ExportScreen] table export. Tapping a row records its trail position and invokes
 * [onOpen] with that entity's id. The screen state lives in an [EntityListViewModel] keyed by the
 * spec name and created via Koin parameters.
 */
@Composable
fun CrudListScreen(
    spec: EntitySpec,
    onOpen: (id: String) -> Unit,
    onNew: () -> Unit,
) {
    // The key holds the spec name so each collection gets its own view model, because Koin
    // parameters apply only when the view model is first created.
    val vm: EntityListViewModel = koinViewModel(
        key = "list:${spec.name}",
        parameters = { parametersOf(spec) },
    )
    val trails: RowTrails = koinInject()
    // Reloads once per view model, so recompositions don't refetch, but a new spec does.
    LaunchedEffect(vm) { vm.list.reload() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(spec.label, style = MaterialTheme.typography.headlineSmall)
        CrudList(
            vm.list,
            openRow = remember(vm, trails, spec, onOpen) {
                { id, index ->
                    vm.list.trail(index)?.let { trails.put(spec.name, it) }
                    // The trail is stored before onOpen runs; when the row has no trail, nothing
                    // is stored.
                    onOpen(id)
                }
            },
            onNew = if (spec.readOnly || spec.documents.upsert == null) null else onNew,
            export = ExportScreen.table(spec.name, spec.label),
        )
    }
}
