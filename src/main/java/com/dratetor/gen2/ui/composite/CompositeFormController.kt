package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LineFill
import com.dratetor.gen2.ui.composite.lines.LineRow
import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.blankLine
import com.dratetor.gen2.ui.composite.lines.cellPath
import com.dratetor.gen2.ui.composite.lines.fillVariables
import com.dratetor.gen2.ui.composite.lines.filled
import com.dratetor.gen2.ui.composite.lines.lineProblems
import com.dratetor.gen2.ui.composite.lines.runsOnLine
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.composite.lines.withTotals
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.format.nowMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Most link rows one read asks for. */
internal const val LINK_SET_CAP = 1000

/**
 * Written as a Long literal: 300 milliseconds.
 */
internal const val FILL_DELAY_MS = 300L

/**
 * The state, navigation and side effects of one open composite form.
 */
class CompositeFormController(
    val spec: CompositeSpec,
    val root: NodeSpec,
    val id: String?,
    internal val graphql: GraphQLClient,
    private val scope: CoroutineScope,
    /** The code every new row is stamped with, or null when the spec is global. */
    internal val tenantCode: String?,
    /** The time zone new rows' default values are read in. */
    val timeZone: String?,
    user: CurrentUser,
    justSaved: Boolean = false,
    /** The record a new form is seeded from, if any. */
    val from: CompositeSource? = null,
) {
    /**
     * An empty id counts as a new record.
     */
    val editing = !id.isNullOrEmpty()
    internal val state = MutableStateFlow(
        CompositeUiState(
            tree = if (editing) FormTree() else createValues(root, user, timeZone, nowMillis()),
            rootId = id ?: "",

            opening = editing,
            justSaved = justSaved,
        )
    )
    val uiState: StateFlow<CompositeUiState> = state.asStateFlow()
    /** Whether anything has been typed since the form was opened or saved. */
    var edited = false
        private set
    // Counts edits, so a write can tell whether anything was typed while it ran.
    private var editCount = 0

    /** The sectioned blocks, in declaration order. */
    val sections: Map<String, NodeSpec> = flatten(root).associateBy { it.path }

    /**
     * The tenant is only built when there is both a relation and a code, so the !! cannot fail.
     */
    private val tenant = spec.tenantRelation
        ?.takeIf { !tenantCode.isNullOrEmpty() }
        ?.let { TenantRef(it, spec.tenantField, tenantCode!!) }

    /** A tenant spec opened with no tenant in scope can read but never write. */
    val needsTenant = spec.tenantRelation != null && tenantCode.isNullOrEmpty()

    /** The seed that applies, when this open order is being copied from a previous one. */
    private val seed = if (from != null && !editing) spec.seeds.firstOrNull { it.source == from.composite } else null

    // Dedupe keys — a fetch only runs when what it watches actually changed.
    private val asked = mutableMapOf<String, String>()
    private val askedSets = mutableMapOf<String, String>()
    private val askedLines = mutableMapOf<String, String>()
    /** Every editable line block, with its parent. */
    val grids: List<Pair<NodeSpec, NodeSpec>> =
        sections.values.flatMap { parent ->
            parent.children.filter { it.presentation == Presentation.LINES && it.lines != null }.map { parent to it }
        }
    private val gridParents = grids.associate { (parent, node) -> node.path to parent }
    // The latest read generation of each grid.
    private val linesReads = mutableMapOf<String, Int>()
    /** Client-side checks a composite layers on top of the generated ones, by path. */
    val componentChecks = mutableMapOf<String, () -> String?>()
    private val fillAttempts = mutableMapOf<String, Int>()
    private val fillJobs = mutableMapOf<String, Job>()
    /**
     * One counter for every grid's lines, so keys are unique across the form.
     */
    private var lineKeys = 0
    private var pendingCancel: (() -> Unit)? = null
    /** Called with the written row after a save. */
    var onSaved: (JsonObject?) -> Unit = {}

    init {
        if (editing) scope.launch { readRoot() }
        seed?.let { s ->
            from?.let { f ->
                state.update { it.copy(seeding = true) }
                scope.launch { readSeed(s, f) }
            }
        }
    }

    // The whole form's diff: run every link-block's read that is newly behind.
    private fun sync() {
        val now = state.value
        for (node in sections.values) {
            val spec = node.read ?: continue
            // The block's own link is part of the key, so re-linking to another record re-reads it
            // even when the anchor has not moved.
            val key = readKey(node, now) + "|" + now.tree.linkedId(node.path)
            if (asked[node.path] != key) {
                asked[node.path] = key
                readSection(node)
            }
        }
        for (parent in sections.values) {
            for (child in parent.children.filter { it.presentation == Presentation.LINKS }) {
                val owner = setOwner(parent, now)
                if (askedSets[child.path] != owner) {
                    // The first time a set is seen with no owner there is nothing to clear, so no
                    // read is started. Later, an owner that becomes empty still goes through
                    // readSet, which empties the list.
                    val seeded = !askedSets.containsKey(child.path)
                    askedSets[child.path] = owner
                    // The key has already been recorded, so a later owner still counts as a
                    // change.
                    if (seeded && owner.isEmpty()) continue
                    readSet(parent, child, owner)
                }
            }
        }
        for ((parent, grid) in grids) {
            val owner = gridOwner(parent, now)
            if (askedLines[grid.path] != owner) {
                askedLines[grid.path] = owner
                if (owner.isNotEmpty()) {
                    // The read replaces the list only if the owner has not moved since.
                    readLines(grid, owner)
                } else if (now.tree.lines[grid.path]?.owner?.isNotEmpty() == true) {
                    // Only a grid that had an owner is emptied.
                    val path = grid.path
                    // Only a grid that had an owner is emptied, so new lines typed before an owner
                    // exists are kept.
                    state.update { it.copy(tree = it.tree.copy(lines = it.tree.lines - path)) }
                }
            }
        }
    }

    // ----- seeding a new order from a previous one -----

    /** Read the original as it is now, then copy the named fields across. */
    private suspend fun readSeed(seed: CompositeSeed, from: CompositeSource) {
        try {
            val doc = graphql.execute(
                seed.document, buildJsonObject { put("pid", from.id) },
            )[seed.field] as? JsonObject
                ?: throw ServerException("The ${seed.sourceLabel} this ${spec.label} is made from could not be read.", 0)
            // A seed can pull in more than one line block.
            val linesByField = mutableMapOf<String, List<JsonObject>>()
            for (lines in seed.lines) {
                val response = graphql.execute(
                    lines.document, buildJsonObject { put("pid", from.id) },
                )[lines.field] as? JsonObject
                // A missing line response or list seeds no lines, but a missing source record
                // fails the whole seed.
                linesByField[lines.from] = (response?.get(lines.from) as? JsonArray)
                    ?.map { it.jsonObject } ?: emptyList()
            }
            val seeded = seededTree(
                state.value.tree, root, seed, doc, linesByField,
            ) { lineKeys++ }
            state.update { it.copy(tree = seeded, seeding = false) }
            sync()
        } catch (e: ServerException) {
            // On failure the form stays a new, unseeded one with the message shown.
            state.update { it.copy(seeding = false, message = e.message) }
        }
    }

    /**
     * Re-read the record, but only when nothing has been typed, so unsaved work
     * never changes under the operator.
     */
    fun reloadIfClean() {
        val now = state.value
        // Reloading is only for an existing, read, idle and unedited record.
        if (!editing || edited || now.busy || now.opening || now.rootId.isEmpty()) return
        // Clearing the dedupe keys makes the next sync re-run every read.
        asked.clear(); askedSets.clear(); askedLines.clear()
        // Clearing rootPopulated makes setOwner return "" for the root's link blocks until the row
        // comes back, and makes rootRead treat the answer as a new row and reseed the tree from
        // it.
        state.update { it.copy(rootPopulated = "", reloadToken = it.reloadToken + 1) }
        scope.launch {
            try {
                val doc = graphql.execute(spec.documents.get, buildJsonObject { put("pid", now.rootId) })
                (doc[spec.documents.getField] as? JsonObject)?.let { if (!edited) rootRead(it) }
            } catch (_: ServerException) {
                // Keep the form as it is if the read fails.
                state.update { it.copy(rootPopulated = now.rootPopulated) }
                sync()
            }
        }
    }

    // ----- loading -----

    /** Read the root row being edited. */
    private suspend fun readRoot() {
        try {
            val doc = graphql.execute(spec.documents.get, buildJsonObject { put("pid", id ?: "") })
            val row = doc[spec.documents.getField] as? JsonObject
            if (row == null) {
                state.update { it.copy(opening = false, openProblem = "This ${spec.label} could not be found.") }
                return
            }
            rootRead(row)
        } catch (e: ServerException) {
            state.update { it.copy(opening = false, openProblem = e.message) }
        }
    }

    private fun rootRead(row: JsonObject) {
        // A row without a pid reads as "".
        val readPid = row.pid().orEmpty()
        // A reload of the same row keeps the values already on the form.
        state.update { now ->
            val reseed = now.rootPopulated != readPid
            now.copy(
                tree = if (reseed) rootPopulated(now.tree, root, row) else now.tree,
                rows = now.rows + ("" to row),
                loaded = row,
                rootId = readPid,
                rootPopulated = readPid,
                populated = if (reseed) emptyMap() else now.populated,
                opening = false,
            )
        }
        sync()
    }

    // ----- link blocks -----

    /** The owner a node reads against; empty means "don't read yet". */
    fun readKey(node: NodeSpec, now: CompositeUiState = state.value): String {
        val spec = node.read ?: return ""
        // No anchor means the block reads by its own linked id. An empty anchor means the root's
        // id; any other anchor names the block whose linked id is used.
        val anchor = spec.anchor ?: return now.tree.linkedId(node.path)
        // An anchored block that is not linked itself never reads.
        if (now.tree.linkedId(node.path).isEmpty()) return "" // unlinked
        return if (anchor.isEmpty()) now.rootId else now.tree.linkedId(anchor)
    }

    /** Load a link-block's row (if unmodified) and mirror the link value onto its fields. */
    fun readSection(node: NodeSpec) {
        val spec = node.read ?: return
        val key = readKey(node)
        val linked = state.value.tree.linkedId(node.path)
        // No key means no read and no reading marker.
        if (key.isEmpty()) return
        state.update { it.copy(reading = it.reading + node.path) }
        scope.launch {
            // A failed read is treated like a missing row: the marker goes and nothing is
            // reported.
            val row = try {
                readRow(spec, key)
            } catch (e: ServerException) {
                null
            }
            state.update { now ->
                // Ignore a read the operator already moved past.
                val current = now.tree.linkedId(node.path) == linked && readKey(node, now) == key
                if (!current || row == null) {
                    now.copy(reading = now.reading - node.path)
                } else {
                    var tree = now.tree
                    var populatedIds = now.populated
                    // Never re-seed an unchanged record over unsaved edits.
                    if (now.populated[node.path] != row.pid().orEmpty()) {
                        tree = populated(tree, node, row)
                        populatedIds = populatedIds + (node.path to row.pid().orEmpty())
                    }
                    now.copy(
                        tree = tree,
                        rows = now.rows + (node.path to row),
                        populated = populatedIds,
                        reading = now.reading - node.path,
                    )
                }
            }
            // Populating a block changes `populated`, which is what setOwner reads for its child
            // sets, so another pass may start their reads.
            sync()
        }
    }

    private suspend fun readRow(spec: NodeRead, key: String): JsonObject? {
        var node: JsonElement? =
            graphql.execute(spec.document, buildJsonObject { put(spec.arg, key) })[spec.field]
        // Any segment that is not an object ends the walk with null.
        for (segment in spec.path) node = (node as? JsonObject)?.get(segment)
        return node as? JsonObject
    }

    /** The owner of a link-block — the saved row behind its parent; empty for the root. */
    fun setOwner(parent: NodeSpec, now: CompositeUiState = state.value): String =
        if (parent.path.isEmpty()) {
            // The root only owns its sets once its row has actually been read, that is when
            // rootPopulated has caught up with rootId.
            if (now.rootPopulated.isNotEmpty() && now.rootPopulated == now.rootId) now.rootId else ""
        } else {
            now.populated[parent.path] ?: ""
        }

    /**
     * Load a set block's members, cleared first and in every case: it replaces
     * the list rather than appending, so changing the owner replaces it.
     */
    fun readSet(parent: NodeSpec, node: NodeSpec, rowId: String) {
        val links = node.links ?: return
        // The old members go before the read starts, so a slow or failing read never leaves the
        // previous owner's members showing.
        state.update {
            it.copy(
                tree = it.tree.copy(sets = it.tree.sets - node.path),
                setProblems = it.setProblems - node.path,
            )
        }
        // With no owner the list stays empty.
        if (rowId.isEmpty()) return
        // The read and its owner check live in the link-set reader.
        scope.launch { com.dratetor.gen2.ui.composite.readSet(links, this@CompositeFormController, node, rowId, parent) }
    }

    /** A section's rows follow their parent; the root and unsaved lines have none. */
    fun gridOwner(parent: NodeSpec, now: CompositeUiState = state.value): String =
        if (parent.path.isEmpty()) now.rootId else now.tree.linkedId(parent.path)

    /** Load a grid's rows for its owner. */
    fun readLines(grid: NodeSpec, owner: String) {
        val lines = grid.lines ?: return
        val parent = gridParents[grid.path] ?: return
        // A generation, so only the LATEST read of this grid may answer for it —
        // this is what keeps an old answer from overwriting a newer one.
        val generation = (linesReads[grid.path] ?: 0) + 1
        linesReads[grid.path] = generation
        scope.launch {
            try {
                val doc = graphql.execute(lines.rowsDocument, buildJsonObject { put("pid", owner) })
                val loaded = ((doc[lines.rowsField] as? JsonObject)
                    ?.get(grid.relationship ?: "") as? JsonArray)?.map { it.jsonObject }
                    ?: throw ServerException("${grid.label} could not be read.", 0)
                state.update { now ->
                    if (linesReads[grid.path] != generation || gridOwner(parent, now) != owner) {
                        now // superseded by a later read, or the parent moved on
                    } else {
                        val lines = loaded.map { toLine(grid, it, lineKeys++) }
                        // Problems belong to the rows that just left, so they go too.
                        val problems = now.problems.filterKeys { !it.startsWith("${grid.path}.") }
                        now.copy(
                            tree = now.tree.copy(
                                lines = now.tree.lines + (grid.path to LinesState(owner, lines)),
                            ),
                            linesProblems = now.linesProblems - grid.path,
                            problems = problems,
                        )
                    }
                }
            } catch (e: ServerException) {
                // Only the latest read reports its failure.
                state.update { now ->
                    if (linesReads[grid.path] != generation) now
                    else now.copy(linesProblems = now.linesProblems + (grid.path to e.message.orEmpty()))
                }
            }
        }
    }

    // ----- edits -----

    private fun changed(path: String?, change: (CompositeUiState) -> CompositeUiState) {
        // Set before the update, so the flag holds even when the change turns out to be a no-op.
        edited = true
        editCount++
        state.update { pre ->
            val now = change(pre)
            // A null path clears no field problem.
            val problems = if (path == null) now.problems else now.problems - path
            now.copy(
                problems = problems,
                // The summary is only true until every problem is fixed.
                message = if (problems.isEmpty()) null else now.message,
                justSaved = false,
            )
        }
        // An edit can change link ids or owners, so the reads are re-checked.
        sync()
    }

    /** A free-text or enum field changed. */
    fun onValue(node: NodeSpec, field: CompositeFieldSpec, value: String, label: String? = null, panel: NodeSpec? = null) {
        // Read before the change, so the comparison below sees the old value.
        val before = state.value.tree.value(field.path)
        changed(field.path) { now ->
            val labels = if (label == null) now.tree.labels - field.path else now.tree.labels + (field.path to label)
            val tree = now.tree.copy(values = now.tree.values + (field.path to value), labels = labels)
            now.copy(tree = flip(tree, node, panel))
        }
        // Only a real change to a non-empty value asks about header fills.
        if (value.isNotEmpty() && value != before) askHeaderFills(field.path)
    }

    // ----- header fills: questions -----

    /** Ask before a header change refills the lines its fills run on. */
    private fun askHeaderFills(path: String) {
        val now = state.value
        val pending = mutableListOf<Pair<String, Int>>()
        var rows = 0
        var message: String? = null
        for ((_, grid) in grids) {
            val lines = now.tree.lines[grid.path]?.rows.orEmpty()
            val spec = grid.lines ?: continue
            spec.fills?.forEachIndexed { which, rule ->
                if (path !in rule.onHeader) return@forEachIndexed
                // Only lines the fill would actually run on are counted. A fill with none asks
                // nothing.
                val count = lines.count { runsOnLine(rule, it, now.tree) }
                if (count == 0) return@forEachIndexed
                pending.add(grid.path to which)
                // The question reports the largest count over the fills, not their sum.
                rows = maxOf(rows, count)
                // The first fill's own confirm text is used.
                message = message ?: rule.confirm
            }
        }
        if (pending.isEmpty()) return
        // One question covers every fill the change reaches.
        state.update { it.copy(confirmingFill = HeaderFillQuestion(message ?: "Update every line?", rows, pending)) }
    }

    /** Run the confirmed fills on every line they apply to. */
    fun confirmHeaderFill() {
        val question = state.value.confirmingFill ?: return
        // The question is closed before any fill starts.
        state.update { it.copy(confirmingFill = null) }
        for ((path, which) in question.fills) {
            val grid = grids.firstOrNull { it.second.path == path }?.second ?: continue
            val rule = grid.lines?.fills?.getOrNull(which) ?: continue
            // Read the rows as they are now.
            val tree = state.value.tree
            val lines = tree.lines[path]?.rows.orEmpty()
            for (line in lines.filter { runsOnLine(rule, it, tree) }) {
                // The key has the same "grid#line#fill" shape as the slot in scheduleFills, so a
                // confirmed fill and a typed one for the same line share one attempt counter and
                // one job. Whichever starts last cancels the other and is the only answer
                // accepted.
                val key = "$path#${line.key}#$which"
                val attempt = (fillAttempts[key] ?: 0) + 1
                fillAttempts[key] = attempt
                fillJobs[key]?.cancel()
                fillJobs[key] = scope.launch { runFill(grid, rule, line.key, key, attempt, confirmed = true) }
            }
        }
    }

    /** Leave every line as it is. The field keeps its new value either way. */
    fun leaveHeaderFill() { state.update { it.copy(confirmingFill = null) } }

    /**
     * Typing into a block switches an expanded block to edit or create, and
     * offers a panel for creation.
     */
    private fun flip(
        tree: FormTree,
        node: NodeSpec,
        panel: NodeSpec?,
    ): FormTree = when (node.presentation) {
        Presentation.EXPANDED -> {
            val linked = tree.linkedId(node.path)
            // A block already in edit or create mode stays as it is. A linked one switches to
            // edit; an unlinked one switches to create only when startsRow allows it.
            val mode = effectiveMode(node, tree.modes, linked)
            when {
                mode == NodeMode.EDIT || mode == NodeMode.CREATE -> tree
                linked.isNotEmpty() -> tree.withMode(node.path, NodeMode.EDIT)
                startsRow(node, linked) -> tree.withMode(node.path, NodeMode.CREATE)
                else -> tree
            }
        }
        else -> when {
            // Other blocks only affect the panel they were typed into, switching it to create
            // once.
            panel == null -> tree
            !startsRow(panel, tree.linkedId(panel.path)) -> tree
            effectiveMode(panel, tree.modes, "") == NodeMode.CREATE -> tree
            else -> tree.withMode(panel.path, NodeMode.CREATE)
        }
    }

    /** A picker chose (or cleared) a record. */
    fun pick(node: NodeSpec, row: JsonObject?) = changed(node.path) { now ->
        // The picked row, with its id under "pid"; an empty object clears the link.
        val linked = row?.let { value -> value.pid()?.takeIf { it.isNotEmpty() }?.let { JsonObject(value + ("pid" to JsonPrimitive(it))) } }
            ?: JsonObject(emptyMap())
        now.copy(
            tree = now.tree.relinked(node.path, linked).withMode(node.path, NodeMode.PICK),
            populated = now.populated - node.path,
        )
    }

    /** The edit/pick/create affordance. */
    fun choose(node: NodeSpec, mode: NodeMode) {
        // Switching to edit or pick does not count as an edit; only create clears the block.
        if (mode != NodeMode.CREATE) {
            state.update { it.copy(tree = it.tree.withMode(node.path, mode)) }
            sync()
        } else {
            changed(node.path) { now ->
                val cleared = now.tree.relinked(node.path, JsonObject(emptyMap()))
                    .withMode(node.path, NodeMode.CREATE)
                // Checkboxes start unchecked, every other field empty.
                val defaults = node.fields.associate { f ->
                    f.path to (if (f.control == Control.CHECKBOX) "false" else "")
                }
                // Create forgets what was populated, so a later link repopulates.
                now.copy(tree = cleared.copy(values = cleared.values + defaults), populated = now.populated - node.path)
            }
        }
    }

    // ----- lines -----

    /** Change a grid's lines and recompute its totals. */
    private fun changedLines(
        grid: NodeSpec,
        path: String?,
        change: (List<LineRow>) -> List<LineRow>,
    ) = changed(path) { now ->
        val spec = grid.lines ?: return@changed now
        val parent = gridParents[grid.path] ?: return@changed now
        // A grid that was never read gets an empty state owned by its current owner.
        val current = now.tree.lines[grid.path] ?: LinesState(gridOwner(parent, now))
        // Any change through here marks the lines as touched.
        val next = current.copy(rows = change(current.rows), touched = true)
        now.copy(
            tree = now.tree.copy(lines = now.tree.lines + (grid.path to next)).let { tree -> withTotals(tree, spec, next) },
        )
    }

    /** Change a grid's lines in one step, clearing the problem at [cleared]. */
    fun editLines(grid: NodeSpec, cleared: String? = null, change: (List<LineRow>) -> List<LineRow>) =
        changedLines(grid, cleared, change)

    /** A key for a line with no server id yet. */
    fun nextLineKey() = lineKeys++

    /** Append a blank line. Nothing is saved yet. */
    fun addLine(grid: NodeSpec) = changedLines(grid, null) { rows ->
        rows + blankLine(grid, lineKeys++, timeZone, nowMillis())
    }

    /** Mark a row for removal, or undo it. */
    fun strike(grid: NodeSpec, key: Int) = changedLines(grid, null) { rows ->
        rows.map { if (it.key == key) it.copy(removed = !it.removed) else it }
    }

    /** A cell changed. A null [label] or [picked] clears the stored one. */
    fun onCell(
        grid: NodeSpec,
        key: Int,
        column: CompositeFieldSpec,
        value: String,
        label: String? = null,
        picked: JsonObject? = null,
    ) {
        // The line being edited; without one there is nothing to change.
        val line = state.value.tree.lines[grid.path]?.rows?.firstOrNull { it.key == key } ?: return
        // The problem path is taken from the line as it was before the change.
        changedLines(grid, cellPath(grid, line, column)) { rows ->
            rows.map { row ->
                if (row.key != key) {
                    row
                } else {
                    row.copy(
                        values = row.values + (column.name to value),
                        labels = if (label == null) row.labels - column.name else row.labels + (column.name to label),
                        rows = if (picked == null) row.rows - column.name else row.rows + (column.name to picked),
                    )
                }
            }
        }
        // This runs after the cell's new value is in state, so the fill reads it.
        scheduleFills(grid, key, column.name)
    }

    // ----- line fills, the reaction -----

    /** Debounce, then run every fill the changed column triggers. */
    private fun scheduleFills(grid: NodeSpec, key: Int, column: String) {
        val spec = grid.lines ?: return
        spec.fills?.forEachIndexed { which, rule ->
            if (column !in rule.on) return@forEachIndexed
            // One slot per grid, line key and fill index. Two fills on the same line debounce
            // independently.
            val slot = "${grid.path}#$key#$which"
            val attempt = (fillAttempts[slot] ?: 0) + 1
            fillAttempts[slot] = attempt
            fillJobs[slot]?.cancel()
            fillJobs[slot] = scope.launch {
                // Only the last change in quick succession runs the fill.
                delay(FILL_DELAY_MS)
                runFill(grid, rule, key, slot, attempt)
            }
        }
    }

    /** Run one fill for one line and write its answer back. */
    private suspend fun runFill(
        grid: NodeSpec,
        rule: LineFill,
        key: Int,
        slot: String,
        attempt: Int,
        confirmed: Boolean = false,
    ) {
        val spec = grid.lines ?: return
        // Re-read inside the coroutine: the line may have changed since the keystroke.
        val line = state.value.tree.lines[grid.path]?.rows?.firstOrNull { it.key == key } ?: return
        // No variables means the fill has nothing to read yet.
        val variables = fillVariables(rule, line, state.value.tree) ?: return
        try {
            val doc = graphql.execute(rule.document, variables)
            val result = doc[rule.field] as? JsonObject
            // A later attempt for the same slot supersedes this answer.
            if (fillAttempts[slot] != attempt) return
            state.update { now ->
                val rows = now.tree.lines[grid.path] ?: return@update now
                // A line that was removed or struck out while the fill ran is left alone.
                rows.rows.find { it.key == key && !it.removed } ?: return@update now
                val next = rows.copy(
                    rows = rows.rows.map { if (it.key == key) filled(it, rule, result, confirmed) else it },
                    touched = rows.touched || confirmed,
                )
                now.copy(
                    tree = now.tree.copy(lines = now.tree.lines + (grid.path to next)).let { tree -> withTotals(tree, spec, next) },
                    fillProblems = now.fillProblems - grid.path,
                )
            }
        } catch (e: ServerException) {
            // Fill problems are kept per grid.
            state.update { it.copy(fillProblems = it.fillProblems + (grid.path to e.message.orEmpty())) }
        }
    }

    fun dismissFillProblem(grid: NodeSpec) { state.update { it.copy(fillProblems = it.fillProblems - grid.path) } }

    /** A set editor chose a matching set. */
    fun onSet(node: NodeSpec, rows: List<JsonObject>) = changed(node.path) { now ->
        now.copy(tree = now.tree.copy(sets = now.tree.sets + (node.path to rows)))
    }

    // ----- saving -----

    /** Dismiss the just-saved announcement. */
    fun dismissSaved() = state.update { it.copy(justSaved = false) }

    // ----- canceling -----

    /** Act only when nothing has been typed; ask first when something has. */
    fun cancel(proceed: () -> Unit) {
        if (!edited) proceed() else {
            // A second cancel before an answer replaces the earlier callback.
            pendingCancel = proceed
            state.update { it.copy(confirmingDiscard = true) }
        }
    }
    /** Leave as asked, discarding the unsaved edits. */
    fun confirmDiscard() {
        // Cleared before proceeding, so navigation triggered by proceed does not ask again.
        edited = false
        state.update { it.copy(confirmingDiscard = false) }
        pendingCancel?.invoke()
        pendingCancel = null
    }
    /** Stay and keep editing. */
    fun keepEditing() = state.update { it.copy(confirmingDiscard = false, confirmingSave = false) }
    /** Let a save's own navigation proceed without the guard. */
    fun forgetEdits() { edited = false }

    /** The guard that turns this form read-only, if any holds against the loaded row. */
    fun lockedRule(now: CompositeUiState = state.value): ReadOnlyRule? = lockedBy(spec.readOnlyWhen, now.loaded)

    fun save() {
        // A locked form or a tenant spec with no tenant returns without a message.
        if (lockedRule() != null || needsTenant) return
        if (!validate()) return
        // Changes to an existing record are confirmed first.
        if (editing && edited) state.update { it.copy(confirmingSave = true) } else write()
    }

    /** The editor confirmed; write. */
    fun confirmSave() {
        state.update { it.copy(confirmingSave = false) }
        write()
    }

    private fun validate(): Boolean {
        val now = state.value
        // Insertion order is kept: section fields first, then line problems, then client checks. A
        // later check on the same path replaces the text but keeps its place.
        val found = LinkedHashMap<String, String>()
        for (node in sections.values) {
            val active = isActive(node, now.tree)
            for (field in node.fields) {
                val value = now.tree.value(field.path)
                // The field's own rule wins over the picker rule.
                val problem = problemWith(field, value, active) ?: pickerProblem(field, value, active)
                if (problem != null) found[field.path] = problem
            }
        }
        // Each grid's own line problems.
        for ((_, grid) in grids) {
            now.tree.lines[grid.path]?.let { found.putAll(lineProblems(grid, it)) }
        }
        // A client check is marked like any other problem.
        for ((path, check) in componentChecks) check()?.let { found[path] = it }
        val message = when {
            found.isEmpty() -> null
            found.size == 1 -> "One field needs attention. Look for it marked in red below."
            else -> "${found.size} fields need attention. Look for them marked in red below."
        }
        // Problems are replaced wholesale, so ones fixed since the last attempt disappear.
        state.update { it.copy(problems = found, message = message, justSaved = false) }
        return found.isEmpty()
    }

    /** Run [then] with this order's id, saving first when needed. */
    fun saveFirst(then: (String) -> Unit) {
        val now = state.value
        // A locked form, or an existing record with nothing typed, goes straight to [then] with no
        // write.
        if (lockedRule() != null || (editing && now.rootId.isNotEmpty() && !edited)) {
            then(now.rootId)
        } else if (!needsTenant && validate()) {
            write(then)
        }
    }

    /** Whether there is nothing to write before acting on the saved row. */
    fun nothingToSave(): Boolean =
        lockedRule() != null || (editing && state.value.rootId.isNotEmpty() && !edited)

    private fun write(then: ((String) -> Unit)? = null) {
        val now = state.value
        val mode = if (editing) NodeMode.EDIT else NodeMode.CREATE
        // The names are joined with " and ". For example, ["Customer", "Site"] gives "Customer and
        // Site are required."
        val unresolved = missingRequired(root, now.tree, now.rows, mode)
        if (unresolved.isNotEmpty()) {
            val which = if (unresolved.size == 1) "is" else "are"
            state.update {
                it.copy(
                    message = "${unresolved.joinToString(" and ")} $which required. Use the magnifying glass to find or create one.",
                    justSaved = false,
                )
            }
            return
        }

        val body = buildNode(root, now.tree, now.rows, mode, tenant) ?: JsonObject(emptyMap())
        val fields = body.toMutableMap()
        val editingRow = now.loaded
        if (editing && editingRow != null) {
            // Pid and lck are carried over from the row as loaded, so the upsert refers to that
            // row.
            editingRow["pid"]?.let { fields["pid"] = it }
            editingRow["lck"]?.let { fields["lck"] = it }
        }
        // Stamp the tenant on the row.
        tenant?.let { t -> fields[t.relation] = buildJsonObject { put(t.field, t.value) } }

        // While busy, reloadIfClean does nothing.
        state.update { it.copy(busy = true, message = null, justSaved = false) }
        val editsAtWrite = editCount
        scope.launch {
            try {
                val doc = graphql.execute(spec.documents.upsert, buildJsonObject { put("input", JsonObject(fields)) })
                val written = doc[spec.documents.upsertField] as? JsonObject
                // This runs before the state below is updated, so it uses the rows as they were
                // before the write.
                refreshRows()
                // A create's children echo back the rows they made; pick them up
                // so a following edit updates rather than duplicates.
                val rootPid = written?.pid().orEmpty()
                state.update { after ->
                    var tree = after.tree
                    // Only children the root echoes back are considered, and only those still
                    // without a pid take the echoed row. A linked record that already has a pid is
                    // never replaced.
                    for (child in root.treeChildren) {
                        val echoed = written?.get(child.segment) as? JsonObject ?: continue
                        val held = tree.linked[child.path] ?: JsonObject(emptyMap())
                        if (held.pid().isNullOrEmpty()) {
                            // Echoed keys win over the held ones in the merge.
                            tree = tree.copy(linked = tree.linked + (child.path to JsonObject(held + echoed)))
                        }
                    }
                    after.copy(
                        tree = tree.copy(modes = emptyMap()),
                        rootId = rootPid.ifEmpty { after.rootId },
                        busy = false,
                        justSaved = true,
                        reloadToken = after.reloadToken + 1,
                    )
                }
                // The rows that were written are the server's now.
                askedLines.clear()
                sync()
                // This is cleared only after a successful write. A failure keeps the guard on
                // unsaved edits, and so do edits typed while the write was running.
                if (editCount == editsAtWrite) edited = false
                onSaved(written)
                then?.invoke(rootPid.ifEmpty { state.value.rootId })
            } catch (e: ServerException) {
                state.update { it.copy(busy = false, message = e.message) }
            }
        }
    }

    /** Re-read every block's own saved row after a write. */
    private suspend fun refreshRows() {
        val now = state.value
        for (node in sections.values) {
            // A block with no saved row has nothing to re-read.
            val rowPid = now.rows[node.path]?.pid() ?: ""
            if (rowPid.isEmpty()) continue
            try {
                if (node.path.isEmpty()) {
                    val doc = graphql.execute(spec.documents.get, buildJsonObject { put("pid", rowPid) })
                    (doc[spec.documents.getField] as? JsonObject)?.let { rootRead(it) }
                } else {
                    val rowRead = node.read ?: continue
                    // An unanchored block re-reads by its own row's pid. An empty anchor uses the
                    // root id; any other anchor uses that block's saved row pid.
                    val key = when (val anchor = rowRead.anchor) {
                        null -> rowPid
                        "" -> now.rootId
                        else -> now.rows[anchor]?.pid().orEmpty()
                    }
                    if (key.isEmpty()) continue
                    // Only the stored row is refreshed; values on the form are not touched.
                    readRow(rowRead, key)?.let { row -> state.update { it.copy(rows = it.rows + (node.path to row)) } }
                }
            } catch (_: ServerException) {
                // A row that cannot be re-read keeps its previous value.
            }
        }
    }

    /** Whether a node holds a field the server rejected or validation flagged. */
    fun failedIn(node: NodeSpec, now: CompositeUiState): Boolean =
        if (node.path.isEmpty()) {
            // The root's path is "", so the prefix check would not match its fields; its own field
            // paths are checked instead.
            node.fields.any { now.problems.containsKey(it.path) }
        } else {
            // Any problem under "path." counts, including nested blocks and lines.
            now.problems.keys.any { it.startsWith("${node.path}.") }
        }
}
