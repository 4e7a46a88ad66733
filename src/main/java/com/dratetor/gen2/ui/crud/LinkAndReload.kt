package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException

/** Link the parent to [pid], then reload the list and bump the linked count; reports server errors and always clears [busy]. */
internal suspend fun linkAndReload(
    repository: EntityRepository, parent: EntitySpec, parentPid: String,
    relationship: RelationshipSpec, pid: String,
    list: ListController, linkedCount: MutableIntState,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        repository.link(parent, parentPid, relationship, pid)
        list.reload()
        linkedCount.value += 1
    } catch (e: ServerException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
