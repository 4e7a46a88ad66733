package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dratetor.gen2.ui.auth.SessionStore
import org.koin.compose.koinInject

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
            cellContext = CellContext(spec, entityRegistry.names, entityRegistry), readAll = readAll,
        )
    }
    // Reloads once per new controller, not on every recomposition.
    LaunchedEffect(controller) { controller.reload() }
    return controller
}
