package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.dratetor.gen2.ui.crud.CrudList
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RowStepper
import com.dratetor.gen2.ui.crud.RowTrails
import com.dratetor.gen2.ui.data.ExportScreen
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Screen-keyed trails slot for a composite. */
fun trailKey(spec: CompositeSpec) = "screen:${spec.name}"

/** Composite LIST: [CrudList] over the view model's list, FAB=new. The opened row's
 *  trail is captured into [RowTrails] so the form can show its row stepper. */
@Composable
fun CompositeListScreen(
    spec: CompositeSpec,
    root: EntitySpec,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
) {
    // The key is per composite, so two composites never share one list view model.
    val vm = koinViewModel<CompositeListViewModel>(key = "composite-list:${spec.name}") { parametersOf(spec, root) }
    val trails = koinInject<RowTrails>()

    // Refresh the list whenever the view model is (re)entered.
    LaunchedEffect(vm) {
        vm.list.reload()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(spec.menuLabel, style = MaterialTheme.typography.headlineSmall)
        // The trail is stored before navigating, under the same key the form reads from, so the
        // form finds it when it opens.
        CrudList(
            vm.list,
            openRow = { pid: String, index: Int ->
                vm.list.trail(index)?.let { trails.put(trailKey(spec), it) }
                onOpen(pid)
            },
            onNew = if (spec.create) onNew else null,
            addLabel = "New ${spec.label}",
            export = ExportScreen.composite(spec.name, spec.menuLabel, spec.importable),
        )
    }
}

/** Composite FORM: a new entry when [id] is null (optionally seeded from [from]),
 *  otherwise the open one. */
@Composable
fun CompositeFormScreen(
    spec: CompositeSpec,
    root: EntitySpec?,
    id: String?,
    justSaved: Boolean,
    onSaved: (JsonObject?) -> Unit,
    onCancel: (() -> Unit)?,
    /** Row stepper: called with the id of the row the stepper moves to. */
    onStep: (String) -> Unit,
    from: CompositeSource? = null,
) {
    // The key gives each open entry its own view model, and each seeded new entry one per source,
    // e.g. "composite:S:new:C:7" for a new S seeded from entry 7 of C. Without the source part,
    // new forms seeded from different rows would share one view model.
    val vm = koinViewModel<CompositeFormViewModel>(
        key = "composite:${spec.name}:${id ?: "new${if (from != null) ":${from.composite}:${from.id}" else ""}"}",
    ) { parametersOf(spec, id, justSaved, from) }
    // The first start only marks the form as shown; every later start reloads it
    // unless it has unsaved edits.
    LifecycleStartEffect(vm) {
        if (vm.shown) vm.controller.reloadIfClean() else vm.shown = true
        // Nothing is held between start and stop, so there is nothing to release.
        onStopOrDispose {}
    }
    val trails = koinInject<RowTrails>()
    // The trail is read again only when id changes, so stepping to another row looks up that row's
    // trail.
    val trail = remember(id) { trails.of(trailKey(spec), id) }
    // Keep the controller's save callback current.
    SideEffect { vm.controller.onSaved = onSaved }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CompositeForm(vm.controller, onCancel = onCancel) {
            // Row stepper along the captured list trail, when there is one.
            if (trail != null && root != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The stepper uses the same trails key the list wrote to.
                    RowStepper(spec = root, position = trail, onStep = onStep, trailKey = trailKey(spec))
                }
            }
        }
    }
}
