/*
 * Builds the form's controller once, from the session held at creation, and runs its reads in the
 * view model's scope, so they are cancelled when the view model is cleared.
 */
package com.dratetor.gen2.ui.composite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.GraphQLClient

/**
 * Builds the form's controller from the current session. Nodes whose
 * checkpoint the session does not hold are pruned from the spec first.
 */
class CompositeFormViewModel(
    spec: CompositeSpec,
    id: String?,
    justSaved: Boolean,
    from: CompositeSource?,
    graphql: GraphQLClient,
    sessions: SessionStore,
) : ViewModel() {
    var shown = false

    val controller: CompositeFormController

    init {
        val session = sessions.session.value
        // With no session this set is empty, so no checkpoint test passes.
        val granted = session?.checkpoints?.toSet().orEmpty()
        val visible = restrictToAccess(spec.node, { it in granted })

        // A null tenant code leaves a tenant spec unable to write; the user's name falls back to
        // the display name, then to empty.
        controller = CompositeFormController(
            spec,
            visible,
            id,
            graphql,
            viewModelScope,
            session?.tenantCode,
            session?.timeZone,
            CurrentUser(
                session?.pid.orEmpty(),
                session?.username ?: session?.displayName.orEmpty(),
            ),
            justSaved,
            from,
        )
    }
}
