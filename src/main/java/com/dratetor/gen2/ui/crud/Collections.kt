/*
 * Shows the rows related to a parent row and lets them be created, edited, viewed or linked.
 * RelatedList finds the target's spec, gets a ListController from collectionList and draws it with
 * CrudList and a Notice. It opens new-row, edit and view forms either in place of the list (top
 * level) or in a FormDialog (embedded). ManyToManyEditor uses the same list plus a
 * RelationshipPicker, whose pick goes through addLinkedRow: link on the server, reload the list,
 * then bump a counter that remounts the picker. RowLook shows a row's details and nests its own
 * related lists, read-only, as tabs.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

/**
 * The rows of the far side of [relationship], from the row being shown ([parentRow]).
 */
@Composable
fun RelatedList(
    parent: EntitySpec,
    parentRow: JsonObject,
    relationship: RelationshipSpec,
    embedded: Boolean = false,
    offerNew: Boolean? = null,
    editRows: Boolean = false,
    /**
     * Lets an embedded list open a row read-only in a dialog of its own.
     */
    viewRows: Boolean = false,
    /**
     * Called with a row's key when a row of an embedded list is clicked.
     */
    openRow: ((pid: String) -> Unit)? = null,
) {
    // Dependencies come from Koin; host can be null, and each use of it below is guarded by a null
    // check or a safe call.
    val registry = koinInject<EntityRegistry>()
    val repository = koinInject<EntityRepository>()
    val sessions = koinInject<SessionStore>()
    val host = LocalCrudHost.current

    // A target without a registered spec gets only a notice, and nothing below is composed for it.
    val spec = registry.find(relationship.target)
    val parentPid = pid(parentRow) ?: ""
    if (spec == null) {
        Notice("No screen for ${relationship.targetLabel} on this client.")
        return
    }

    // The same controller is reloaded by every onSaved below, so a saved row shows up in this
    // list.
    val list = collectionList(parent, parentPid, relationship, spec)
    val scope = rememberCoroutineScope()

    // Keyed by parent key and relationship name, so moving to another parent or relationship
    // closes an open new-row form.
    var creating by remember(parentPid, relationship.name) { mutableStateOf(false) }
    // Not keyed: it only grows. Each New click bumps it, so remember(creatingDrafts) builds a
    // fresh FormController instead of reusing the last draft.
    var creatingDrafts by remember { mutableIntStateOf(0) }

    // Both create branches need this back-pointing field. Without it, canCreate is false and no
    // new-row form opens.
    val pointingAt = relationship.inverseField
    // [offerNew], when given, wins over what the host allows.
    val canCreate =
        relationship.creatable &&
            pointingAt != null &&
            (offerNew ?: (host?.canCreate?.invoke(spec) == true))
    // A many-to-many row is tied to the parent through links rather than through a fixed field.
    val linked = relationship.kind == RelationKind.MANY_TO_MANY

    // The row open in this list, by key.
    var editing by remember(parentPid, relationship.name) { mutableStateOf<String?>(null) }
    // Only read when the list is embedded with viewRows on.
    var looking by remember(parentPid, relationship.name) { mutableStateOf<String?>(null) }

    // Top-level, the new row's form takes the place of the list.
    if (creating && pointingAt != null && !embedded) {
        // Remembered only by creatingDrafts, so recompositions while the draft is open keep the
        // same controller and its typed values.
        val form =
            remember(creatingDrafts) {
                val parentTitle = rowTitle(parent, parentRow, registry.names)
                val fixed =
                    // A linked row gets the parent through its links instead of a fixed field.
                    if (linked) {
                        emptyMap()
                    } else {
                        // Presets the back-pointing field to this parent, shown by its title. For
                        // a child of an order keyed "7", the field is fixed to Picked("7", order
                        // title).
                        mapOf(pointingAt to Picked(parentPid, parentTitle))
                    }
                // A many-to-many link is created with the new row.
                FormController(
                    spec = spec,
                    row = null,
                    repository = repository,
                    sessions = sessions,
                    scope = scope,
                    fixed = fixed,
                    links =
                        if (linked) {
                            mapOf(pointingAt to listOf(parentPid))
                        } else {
                            emptyMap()
                        },
                    onSaved = {
                        creating = false
                        list.reload()
                    },
                )
            }
        // Returning here leaves the list and notice uncomposed while the form is up. onBack only
        // clears creating, so the list comes back as it was.
        CrudForm(form = form, onBack = { creating = false }, title = "New ${spec.label}")
        return
    }

    // Rows are edited in place only inside an embedded list and only for a spec that is not
    // read-only.
    val editable = embedded && editRows && !spec.readOnly
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!embedded) {
            Text(relationship.label, style = MaterialTheme.typography.titleMedium)
        }

        // What a click on a row does: edit it, hand it to the caller, look at it, or open it in the host.
        val open: ((String, Int) -> Unit)? =
            when {
                // The order of these branches matters: an editable list ignores openRow and
                // viewRows. The Int argument is never used.
                editable -> { pid, _ -> editing = pid }
                embedded && openRow != null -> { pid, _ -> openRow(pid) }
                embedded && viewRows -> { pid, _ -> looking = pid }
                !embedded && host != null && host.canOpen?.invoke(spec.name) == true ->
                    { pid, _ -> host.openRow(spec.name, pid) }
                else -> null
            }
        // onNew is null when canCreate is false. The counter is bumped before creating is set, so
        // the form opens with a new key.
        CrudList(
            controller = list,
            openRow = open,
            onNew = { creatingDrafts++; creating = true }.takeIf { canCreate },
            addLabel = "Add ${spec.label}",
            rowsSelectable = false,
        )

        // Built from one main sentence plus hints. For an embedded, editable, one-to-many list
        // that can create, it reads: joins-this-list sentence, "Click a row to change it.", then
        // the saved-separately sentence.
        Notice(
            buildString {
                append(
                    when {
                        // Checked first, so a read-only target gets this text even when canCreate
                        // is true.
                        spec.readOnly ->
                            "Recorded by the server: ${relationship.label} are never added, changed or deleted by hand."
                        canCreate && linked ->
                            "A new ${relationship.targetLabel} created here is linked to this ${parent.label}. An existing one is linked from its own screen."
                        canCreate ->
                            "A new ${relationship.targetLabel} created here joins this list. An existing one joins it by pointing at ${parent.label} on its own form."
                        linked ->
                            "Read-only — a ${relationship.targetLabel} is linked to this ${parent.label} from its own screen."
                        else ->
                            "Read-only — a ${relationship.targetLabel} joins this list by pointing at ${parent.label} on its own form."
                    },
                )
                if (editable) append(" Click a row to change it.")
                // This hint appears only when rows are not editable, matching the click order
                // above, where editing wins.
                if (embedded && !editable && (openRow != null || viewRows)) {
                    append(" Click a row to look at it.")
                }
                if (embedded && (canCreate || editable)) {
                    append(" A row is saved when you save it, not when this screen is saved.")
                }
            },
        )
    }

    // Embedded, the new row's form opens in a dialog over the list.
    if (embedded && creating && pointingAt != null) {
        // Built the same way as the top-level form, but the list stays composed under the dialog.
        val form =
            remember(creatingDrafts) {
                val parentTitle = rowTitle(parent, parentRow, registry.names)
                val fixed =
                    // A linked row gets the parent through its links instead of a fixed field.
                    if (linked) {
                        emptyMap()
                    } else {
                        mapOf(pointingAt to Picked(parentPid, parentTitle))
                    }
                // A many-to-many link is created with the new row.
                FormController(
                    spec = spec,
                    row = null,
                    repository = repository,
                    sessions = sessions,
                    scope = scope,
                    fixed = fixed,
                    links =
                        if (linked) {
                            mapOf(pointingAt to listOf(parentPid))
                        } else {
                            emptyMap()
                        },
                    onSaved = {
                        creating = false
                        list.reload()
                    },
                )
            }
        FormDialog {
            CrudForm(form = form, onBack = { creating = false }, title = "New ${spec.label}")
        }
    }

    // An edit of a row from this list opens in a dialog over it.
    val editingPid = editing
    // Copied to a local val so it can be smart-cast to non-null; a delegated var cannot be.
    if (editable && editingPid != null) {
        // Keyed by the row's key, so opening another row starts again from the loading state.
        var row by remember(editingPid) { mutableStateOf<JsonObject?>(null) }
        var failure by remember(editingPid) { mutableStateOf<String?>(null) }
        // The row to edit is read from the server by its key.
        LaunchedEffect(editingPid) {
            // A null from get records a failure message and leaves row null. Only ServerException
            // is caught here.
            try {
                row =
                    repository.get(spec, editingPid) ?: run {
                        failure = "That ${spec.label} could not be read."
                        null
                    }
            } catch (e: ServerException) {
                failure = e.message
            }
        }

        FormDialog {
            val read = row
            when {
                failure != null -> {
                    ShownError(failure)
                    Text(failure.orEmpty(), color = MaterialTheme.colorScheme.error)
                }
                read == null -> CircularProgressIndicator()
                else -> {
                    // Keyed by the row read, so each read builds a new controller from the fresh
                    // data.
                    val form =
                        remember(read) {
                            val parentTitle = rowTitle(parent, parentRow, registry.names)
                            // A one-to-many row keeps pointing at this parent.
                            val fixed =
                                if (!linked && pointingAt != null) {
                                    mapOf(pointingAt to Picked(parentPid, parentTitle))
                                } else {
                                    emptyMap()
                                }
                            FormController(
                                spec = spec,
                                row = read,
                                repository = repository,
                                sessions = sessions,
                                scope = scope,
                                fixed = fixed,
                                onSaved = {
                                    editing = null
                                    list.reload()
                                },
                            )
                        }
                    // onBack and onSaved both clear editing, which closes the dialog.
                    CrudForm(
                        form = form,
                        onBack = { editing = null },
                        title = spec.label,
                    )
                }
            }
            // Until the form is shown, the dialog keeps a way out of its own.
            if (failure != null || read == null) CloseRow { editing = null }
        }
    }

    // A row looked at rather than edited.
    val lookingPid = looking
    // Same loading as the edit dialog, but the result is only displayed, and the Close row is
    // always shown because RowLook has no way out of its own.
    if (embedded && viewRows && lookingPid != null) {
        var row by remember(lookingPid) { mutableStateOf<JsonObject?>(null) }
        var failure by remember(lookingPid) { mutableStateOf<String?>(null) }
        LaunchedEffect(lookingPid) {
            try {
                row =
                    repository.get(spec, lookingPid) ?: run {
                        failure = "That ${spec.label} could not be read."
                        null
                    }
            } catch (e: ServerException) {
                failure = e.message
            }
        }

        FormDialog {
            val read = row
            when {
                failure != null -> {
                    ShownError(failure)
                    Text(failure.orEmpty(), color = MaterialTheme.colorScheme.error)
                }
                read == null -> CircularProgressIndicator()
                else -> RowLook(spec, read, registry.names)
            }
            CloseRow { looking = null }
        }
    }
}

/**
 * The rows of [relationship] for the parent row [parentPid].
 */
@Composable
private fun collectionList(
    parent: EntitySpec,
    parentPid: String,
    relationship: RelationshipSpec,
    spec: EntitySpec,
): ListController {
    // Two sources of rows. With a link member, the target's own search document is filtered by
    // LinkedTo. Without one, a browse function asks the repository for the relationship's rows.
    val repository = koinInject<EntityRepository>()
    // With a link member the target's own list is filtered to this parent; otherwise the rows come
    // from the relationship itself.
    val linkMember = relationship.linkMember
    if (linkMember != null) {
        return rememberListController(
            spec = spec,
            columns = spec.columns,
            document = spec.documents.search,
            linkedTo = LinkedTo(field = linkMember, pid = parentPid),
        )
    }
    val columns = spec.columns
    // Remembered on its four inputs, so the list controller gets the same function on every
    // recomposition and a new one when the parent, relationship or key changes.
    val browse =
        remember(repository, parent, relationship, parentPid) {
            suspend { repository.related(parent, relationship, parentPid) }
        }
    // No search document and no link filter are given, so rows come only from browse.
    return rememberListController(spec, columns, null, null, browse)
}

/**
 * The caller sets busy before launching this. Both the success path and the ServerException path
 * clear it again.
 */
private suspend fun addLinkedRow(
    repository: EntityRepository,
    parent: EntitySpec,
    parentPid: String,
    relationship: RelationshipSpec,
    pick: String,
    list: ListController,
    linkedCount: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    fun finish() {
        busy.value = false
    }
    try {
        repository.link(parent, parentPid, relationship, pick)
        // busy is cleared before the counter bump, so the remounted picker starts enabled.
        finish()
        // Remounts the picker so it comes back empty, instead of still showing what it was just given.
        linkedCount.intValue += 1
        list.reload()
    } catch (e: ServerException) {
        // The counter is not bumped on failure, so the picker keeps its key and is not remounted.
        error.value = e.message
        finish()
    }
}

/** A dialog's Close button, at the end of its own line. */
@Composable
private fun CloseRow(close: () -> Unit) =
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Close is also bound as the CANCEL shortcut action.
        TextButton(close, modifier = Modifier.shortcut(close, action = ShortcutAction.CANCEL), content = { Text("Close") })
    }

/** A dialog that only its content can close. */
@Composable
private fun FormDialog(content: @Composable () -> Unit) =
    AppDialog(
        onDismiss = {},
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Shortcuts inside the dialog get a layer of their own.
        ShortcutLayer {
            val frame = MaterialTheme.shapes.large
            // The platform default width is off, so the surface sizes itself: padded by 24dp and
            // as wide as the window up to 900dp. With onDismiss empty and outside clicks ignored,
            // only the content's own buttons close the dialog.
            Surface(
                modifier = Modifier.padding(24.dp).widthIn(max = 900.dp).fillMaxWidth(),
                shape = frame,
                tonalElevation = 6.dp,
            ) {
                // Height is capped at 720dp and the content scrolls, so a long form stays inside
                // the dialog.
                Column(
                    modifier =
                        Modifier.heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    content()
                }
            }
        }
    }

/**
 * Shows a title line, a tab row of "Details" plus one tab per collection of the spec, and the
 * selected tab's content.
 */
@Composable
private fun RowLook(spec: EntitySpec, row: JsonObject, names: EntityNames) {
    // The row's own related lists are shown as tabs next to its details.
    var which by remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("${spec.label} — ${rowTitle(spec, row, names)}", style = MaterialTheme.typography.headlineSmall)
        val inners = spec.collections
        // Tab 0 is Details, and tab i shows inners[i - 1]. With two collections, picked stays
        // within 0..2, so the index below is always valid.
        val picked = which.coerceIn(0, inners.size)
        RowTabs(listOf("Details") + inners.map { it.label }, picked) { which = it }
        if (picked == 0) {
            RowDetails(spec, row, names)
        } else {
            // Keyed by the relationship so each tab keeps its own state.
            key(inners[picked - 1].name) {
                // offerNew = false and no editRows, viewRows or openRow: rows here cannot be
                // created, and clicking does nothing, because the open lambda comes out null for
                // an embedded list without these.
                RelatedList(
                    parent = spec,
                    parentRow = row,
                    relationship = inners[picked - 1],
                    embedded = true,
                    offerNew = false,
                )
            }
        }
    }
}

/**
 * Lists the rows linked through [relationship] and lets more be linked with a picker. Links cannot be
 * removed here.
 */
@Composable
fun ManyToManyEditor(
    parent: EntitySpec,
    parentRow: JsonObject,
    relationship: RelationshipSpec,
) {
    // Used only for a target with a spec, a picker and an editable parent; anything else falls
    // back to a plain listing.
    val registry = koinInject<EntityRegistry>()
    val repository = koinInject<EntityRepository>()
    val host = LocalCrudHost.current

    val spec = registry.find(relationship.target)
    val parentPid = pid(parentRow) ?: ""
    // Without a target screen, a picker or an editable parent, the links are only listed.
    if (spec == null || relationship.picker == null || parent.readOnly) {
        // A top-level, non-embedded RelatedList, which can still offer a new row if the host
        // allows it.
        RelatedList(parent, parentRow, relationship)
        return
    }

    val list =
        collectionList(parent = parent, parentPid = parentPid, relationship = relationship, spec = spec)
    val scope = rememberCoroutineScope()
    // Set while a link request is in flight. It disables the picker and makes further picks
    // ignored until addLinkedRow clears it.
    val linking = remember { mutableStateOf(false) }
    val linkError = remember { mutableStateOf<String?>(null) }
    // Bumped after each link so the picker below is recreated empty.
    val linkedCount = remember { mutableIntStateOf(0) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(relationship.label, style = MaterialTheme.typography.titleMedium)

        // The last link failure stays shown until the next pick clears it.
        linkError.value?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // No onNew is passed, so this editor only lists and links. Rows open in the host only when
        // the host says it can open this spec.
        CrudList(
            controller = list,
            openRow =
                if (host != null && host.canOpen?.invoke(spec.name) == true) {
                    { pid, _ -> host.openRow(spec.name, pid) }
                } else {
                    null
                },
            rowsSelectable = false,
        )

        key(linkedCount.intValue) {
            RelationshipPicker(
                relationship = relationship,
                value = "",
                valueLabel = null,
                onChange = { pick, _ ->
                    if (pick.isNotEmpty() && !linking.value) {
                        linking.value = true
                        linkError.value = null
                        // Runs in the composition's scope, so the request is cancelled if this
                        // editor leaves the composition.
                        scope.launch {
                            addLinkedRow(repository, parent, parentPid, relationship, pick, list, linkedCount, linkError, linking)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !linking.value,
                required = false,
                label = "Add ${relationship.targetLabel}",
                role = ShortcutRole.TEXT,
            )
        }
        Notice("Links can be added but not removed.")
    }
}

/**
 * A full-width, padded text block on the secondary container colour, used here for hints and for
 * the missing-screen message.
 */
@Composable
fun Notice(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(text, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
