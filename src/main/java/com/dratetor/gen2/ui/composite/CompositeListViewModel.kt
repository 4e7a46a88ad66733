package com.dratetor.gen2.ui.composite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.CellContext
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.ListController

/**
 * The list screen of a composite: the root entity's rows, searched through the composite's own
 * list document and shown with its list columns. A composite without a list spec falls back to
 * the root entity's own columns and search.
 */
class CompositeListViewModel(
    spec: CompositeSpec,
    root: EntitySpec,
    repository: EntityRepository,
    sessions: SessionStore,
    registry: EntityRegistry,
) : ViewModel() {
    /** The rows, query and paging of the list; it lives as long as this view model. */
    val list = ListController(
        root,
        spec.list?.columns ?: root.columns,
        spec.list?.document ?: root.documents.search,
        null,
        repository,
        sessions,
        viewModelScope,
        CellContext(root, registry.names, registry),
    )
}
