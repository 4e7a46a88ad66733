/*
 * Renders a section's fcp/level lines as a grid of screens by level. A GraphQL read fetches the
 * grantable screens once per controller, and the section's line rows from the controller's UI
 * state decide which boxes are checked. Screens are split into the groups GRANT_GROUPS lists and
 * narrowed by a text filter. Each group folds open or shut through GrantGroupPanel before Matrix
 * draws its rows. Every box, chip and Revoke button sends its change through one remembered edit
 * lambda into controller.editLines, so the grid redraws from the edited rows and keeps no copy of
 * its own.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.LocalSectionTitled
import com.dratetor.gen2.ui.composite.lines.LineRow
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.crud.SmallWidth
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

/**
 * Edits a section's `fcp`/`level` lines as a matrix of grantable screens by level,
 * grouped as [GRANT_GROUPS] lists them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScreenPermissionMatrix(slot: CollectionSlot) {
    val node = slot.node
    val controller = slot.controller
    // Resolved from Koin at composition and used only by the produceState read below.
    val graphql = koinInject<GraphQLClient>()
    // A name a titled section already drew is not drawn twice.
    val titled = LocalSectionTitled.current

    // Collected with lifecycle awareness, and every edit made below comes back through this state.
    val state by controller.uiState.collectAsStateWithLifecycle()
    // The section's current lines, keyed by the node's path. A section with no lines yet yields an
    // empty list, which reads as nothing granted.
    val rows = state.tree.lines[node.path]?.rows.orEmpty()
    // Keyed on controller alone, so the query runs once per controller rather than on each
    // recomposition or edit. Until it returns, read holds an empty ScreensRead, which is what
    // shows the spinner below.
    val read by produceState(initialValue = ScreensRead(), controller) {
        value = try {
            // A grantableScreens entry that is missing or not an array reaches grantableScreens
            // as null.
            val data = graphql.execute(
                "query GrantableScreens {\n  grantableScreens {\n    code\n    pid\n    label\n    kind\n    levels {\n      level\n      codes\n    }\n  }\n}",
            )
            ScreensRead(screens = grantableScreens(data["grantableScreens"] as? JsonArray))
        } catch (e: ServerException) {
            // Only ServerException becomes a problem message. The screens stay null, so the
            // stale-grant list below is never computed from this read.
            ScreensRead(problem = e.message)
        }
    }
    // The filter text and the per-group clicks live only in this composition and are not written
    // to the section's lines.
    var filter by remember { mutableStateOf("") }
    // An explicit click on a group wins over the group's default.
    val toggledGroups = remember { mutableStateMapOf<String, Boolean>() }

    val declared = node.fields.map { it.name }
    // The matrix reads and writes lines only through these two field names, so it refuses to draw
    // a section that lacks either of them.
    if ("fcp" !in declared || "level" !in declared) {
        Alert(
            "${node.label}: ScreenPermissionMatrix needs the section to declare `fields: [fcp, level]`.",
            AlertKind.WARNING,
        )
        return
    }

    // MASTER has every screen, so the matrix has nothing to offer it and renders disabled.
    val forMaster = state.tree.value(
        if (slot.parent.path.isEmpty()) "code" else slot.parent.path + ".code",
    ) == "MASTER"
    // forMaster reads code on the parent record: plain code at the root, otherwise the parent path
    // plus .code, e.g. parent path owner gives owner.code. disabled joins it with the slot's own
    // flag and greys every box, chip and Revoke button.
    val disabled = slot.disabled || forMaster

    val screens = read.screens.orEmpty()
    // For MASTER every screen counts whatever the lines say. Otherwise a screen counts when
    // levelOf finds any level for it in the rows, e.g. 3 screens with lines for 2 of them shows 2
    // of 3 granted.
    val granted = if (forMaster) screens.size else screens.count { levelOf(it, rows, false) != null }

    // One writer for every gesture below.
    val edit = remember(controller, node) {
        { change: (List<LineRow>) -> List<LineRow> -> controller.editLines(node) { change(it) } }
    }

    // The column runs in this order: header and filter, alerts and spinner, group panels, stale
    // grants, and then the closing note.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The grant count and the filter wrap when they outgrow the window.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight gives the label and count the spare width, pushing the 240 dp filter to
            // the end until the FlowRow wraps it.
            Row(Modifier.weight(1f).align(Alignment.CenterVertically), verticalAlignment = Alignment.CenterVertically) {
                // Skipped when an enclosing titled section has already drawn the label.
                if (!titled) Text(node.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 8.dp))
                Text(
                    "$granted of ${screens.size} granted",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                modifier = Modifier.width(240.dp).semantics { contentDescription = "Find a screen" }
                    .shortcut(role = ShortcutRole.FIELD),
                label = { Text("Filter") },
                singleLine = true,
            )
        }

        if (forMaster) {
            Alert(
                "MASTER holds every permission, and they cannot be changed here. To take one from a single master, revoke it on their own account.",
                AlertKind.INFO,
            )
        }
        // A failed read must not render as an empty matrix.
        read.problem?.let { Alert(it, AlertKind.ERROR) }
        // Errors the controller reports for this section's lines, shown next to any read error.
        state.linesProblems[node.path]?.let { Alert(it, AlertKind.ERROR) }
        // Nothing has arrived yet.
        if (read.screens == null && read.problem == null) CircularProgressIndicator(Modifier.size(24.dp))

        // Groups draw in GRANT_GROUPS order. A screen whose kind no group lists never gets a row,
        // though it still counts in the total in the header.
        for (group in GRANT_GROUPS) {
            // Each group takes the screens of the kinds it lists that matches accepts for the
            // current filter text.
            val matching = screens.filter { it.kind in group.kinds && matches(it, filter) }
            // A group with no matches disappears, header included.
            if (matching.isEmpty()) continue
            // While filtering, everything that matches is open: a collapsed group
            // would swallow the hits silently.
            val open = if (filter.isBlank()) {
                // With no filter, a stored click decides. Otherwise a group is open unless it is
                // marked collapsed, and a collapsed group still opens when a non-MASTER role holds
                // any of its screens, because && binds before ||.
                toggledGroups[group.title]
                    ?: (!group.collapsed || !forMaster && matching.any { levelOf(it, rows, false) != null })
            } else {
                true
            }
            // onToggle stores the inverse of what is shown. While filtering, that inverse is
            // false, and it takes effect once the filter is cleared.
            GrantGroupPanel(
                group = group,
                count = matching.size,
                open = open,
                onToggle = { toggledGroups[group.title] = !open },
            ) {
                group.note?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Each tick hands toggled the current lines, the screen and the level clicked,
                // plus controller::nextLineKey for new line keys. editLines then applies the
                // returned list.
                Matrix(
                    list = matching,
                    rows = rows,
                    master = forMaster,
                    inert = disabled,
                    onToggle = { screen, level ->
                        edit { current -> toggled(current, screen, level, controller::nextLineKey) }
                    },
                )
            }
        }

        // Grants held for screens the catalogue no longer offers. Never computed
        // over an unknown catalogue: an empty registry because the read failed
        // would call every grant here stale.
        val stale = staleGrants(rows, screens).takeIf { read.screens != null }.orEmpty()
        // The panel appears only when staleGrants returns rows, so a catalogue that covers every
        // line draws nothing here.
        if (stale.isNotEmpty()) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Also granted, and no longer offered:", style = MaterialTheme.typography.bodyMedium)
                    for (row in stale) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Each stale line shows its linked code, or the raw fcp when there is
                            // none, followed by its level value.
                            Text("${linkedCode(row)} (${row.value("level")})", style = MaterialTheme.typography.bodyMedium)
                            // Revoke passes withGrant this line's fcp with a null level through
                            // the same edit path. It is disabled for MASTER and for a disabled
                            // slot.
                            TextButton(
                                onClick = {
                                    edit { current -> withGrant(current, row.value("fcp"), null, controller::nextLineKey) }
                                },
                                enabled = !disabled,
                            ) { Text("Revoke") }
                        }
                    }
                }
            }
        }

        // Shown every time, for MASTER as well and even after a failed read.
        Alert(
            "Each level includes the ones before it, and grants everything the screen needs at that " +
                "level: the tables its sections and pickers read and, for Edit, what its save writes. " +
                "Changes apply when this group is saved.",
            AlertKind.INFO,
        )
    }
}

/** A stale line's code as its linked row names it, or the raw `fcp` value. */
private fun linkedCode(row: LineRow): String =
    (row.rows["fcp"]?.get("code") as? JsonPrimitive)
        ?.takeUnless { it is JsonNull }
        ?.contentOrNull
        ?: row.value("fcp")

/**
 * Draws a bordered band whose header row toggles the group. The caller decides open and owns the
 * toggled state, so the panel keeps no state of its own and composes content only while open.
 */
@Composable
private fun GrantGroupPanel(
    group: GrantGroup,
    count: Int,
    open: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column {
            // The whole header row is one target: a pointer click and the shortcut both call the
            // same onToggle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onToggle)
                    // A whole band that toggles must say so, and say which way it is.
                    .semantics { contentDescription = group.title; stateDescription = if (open) "Expanded" else "Collapsed" }
                    .shortcut(onClick = onToggle)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(group.title, style = MaterialTheme.typography.titleSmall)
                // The count covers the screens in this group that match the filter, not every
                // screen of the group.
                Text(
                    " ($count)",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (open) content()
        }
    }
}

/**
 * Draws one row per screen with a box per level. levelOf's result checks its own box and every box
 * of lower ordinal, so a grant at ordinal 1 shows ordinals 0 and 1 checked and 2 unchecked. Wide
 * windows give each GrantLevel a fixed 88 dp column under a header. Narrow ones drop the header
 * and show chips only for the levels the screen offers.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Matrix(
    list: List<GrantableScreen>,
    rows: List<LineRow>,
    master: Boolean,
    inert: Boolean,
    onToggle: (GrantableScreen, GrantLevel) -> Unit,
) {
    // Below SmallWidth the grid becomes a stack of name and chips per screen.
    val narrow = windowWidth() < SmallWidth
    Column {
        if (!narrow) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Screen", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                GrantLevel.entries.forEach {
                    Text(it.label, modifier = Modifier.width(88.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
                }
            }
            HorizontalDivider()
        }
        list.forEach { screen ->
            // MASTER shows every screen checked.
            val level = levelOf(screen, rows, master)
            // A checkpoint is a single step, so its one box reads "Allowed".
            val boxLabel = { l: GrantLevel -> if (screen.kind == GrantKind.CHECKPOINT) "Allowed" else l.label }
            val name = @Composable {
                Column {
                    Text(screen.label, style = MaterialTheme.typography.bodyMedium)
                    // A screen without a pid gets this note, and its boxes and chips stay
                    // disabled.
                    Text(
                        screen.code + if (screen.pid == null) " — not in the catalogue yet, so it cannot be granted" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (narrow) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    name()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Walks screen.levels in its own order, so only the levels the screen
                        // offers get a chip.
                        screen.levels.forEach { (candidate, checkpoints) ->
                            val implied = level != null && level.ordinal >= candidate.ordinal
                            FilterChip(
                                selected = implied,
                                onClick = { onToggle(screen, candidate) },
                                label = { Text(boxLabel(candidate)) },
                                // The chips carry no other name for the screen they grant.
                                modifier = Modifier.semantics {
                                    // Adds the level's checkpoint count, which the chip's visible
                                    // label leaves out.
                                    contentDescription = "${screen.label}: ${boxLabel(candidate)} (${checkpoints.size} checkpoints)"
                                },
                                enabled = !inert && screen.pid != null,
                            )
                        }
                    }
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { name() }
                    // Walks every GrantLevel, so each box lines up under its 88 dp header column.
                    GrantLevel.entries.forEach { candidate ->
                        val checkpoints = screen.levels.firstOrNull { it.first == candidate }?.second
                        Box(Modifier.width(88.dp), contentAlignment = Alignment.Center) {
                            if (checkpoints == null) {
                                // A level the screen does not offer is shown as absent.
                                Text("—", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f))
                            } else {
                                val implied = level != null && level.ordinal >= candidate.ordinal
                                // Checking and unchecking both call onToggle with this column's
                                // level. What that does to the lines is left to toggled.
                                Checkbox(
                                    checked = implied,
                                    onCheckedChange = { onToggle(screen, candidate) },
                                    modifier = Modifier.semantics { contentDescription = "${screen.label}: ${boxLabel(candidate)}" },
                                    enabled = !inert && screen.pid != null,
                                )
                            }
                        }
                    }
                }
            }
            // Separates screens in both the narrow and the wide layout.
            HorizontalDivider()
        }
    }
}
