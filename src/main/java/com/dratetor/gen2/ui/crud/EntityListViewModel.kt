package com.dratetor.gen2.ui.crud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore

/**
 * The table list screen's state holder: one [ListController] over the entity's own columns and
 * search document, living as long as the screen's view model so paging and filters survive
 * recomposition and rotation.
 */
class EntityListViewModel(
    val spec: EntitySpec,
    repository: EntityRepository,
    sessions: SessionStore,
    registry: EntityRegistry,
) : ViewModel() {
    /** The list the screen renders; unlinked, and server-paged when the entity has a search. */
    val list: ListController = ListController(
        spec = spec,
        columns = spec.columns,
        document = spec.documents.search,
        linkedTo = null,
        repository = repository,
        sessions = sessions,
        scope = viewModelScope,
        context = CellContext(spec, registry.names, registry),
    )
}
