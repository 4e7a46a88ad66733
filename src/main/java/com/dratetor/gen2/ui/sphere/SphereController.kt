package com.dratetor.gen2.ui.sphere

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Counter behind generated layer ids. */
private var counter = 0

/**
 * Increments before formatting, so the first id is "layer-1", then "layer-2".
 */
private fun layerId(): String { counter += 1; return "layer-$counter" }

/**
 * The sphere's client-side state: the trail of [LayerState] the reader walked, the selected node
 * and the details pane, loaded from the graph as the trail changes.
 */
internal class SphereController(
    private val sphere: SphereSpec,
    private val graphql: GraphQLClient,
    private val scope: CoroutineScope,
    host: SphereHost,
) {
    private val held = host.checkpoints.toSet()
    private val tenantCode: String = host.tenantCode
    private val visible: Pair<List<SphereTable>, List<SphereTable>> =
        visibleTables(sphere, held, host.composites, host.tables)

    /**
     * This is part of memoryKey and of every fetch key, so a change in visible tables discards the
     * remembered trail and reloads.
     */
    private val tablesKey: String =
        (visible.first + visible.second).joinToString(",") { it.entity }

    /** Key of the remembered trail for this sphere/viewer/tenant/tables. */
    private val memoryKey: String =
        "${sphere.name}|${host.viewer}|$tenantCode|$tablesKey"

    /** The fetch key last asked for, by layer id, so a layer is not loaded twice for the same key. */
    private val requested = mutableMapOf<String, String>()

    /** The trail of layers; the first is the tenant's, the last is the focus. */
    var trail: List<LayerState> by mutableStateOf(initialTrail())
        private set

    /** The selected node, or null when none is. */
    var selected: NodeRef? by mutableStateOf(null)
        private set

    /** The details pane, or null when it is closed. */
    var details: DetailsState? by mutableStateOf(null)
        private set

    /**
     * This must run after requested and visible are set, since sync reads both. Declaration order
     * keeps that true.
     */
    init { sync() }

    private fun tenantLayer() = LayerState(
        id = layerId(),
        kind = NodeKind.TENANT,
        entity = sphere.root,
        hub = ViewNode(
            key = HUB_KEY,
            kind = NodeKind.TENANT,
            entity = sphere.root,
            text = tenantCode.ifEmpty { sphere.nodes[sphere.root]?.label ?: "Tenant" },
            caption = "",
            color = sphere.nodes[sphere.root]?.color ?: "#6366f1",
            size = 1.0,
            expandable = true,
        ),
    )

    /** Open on the last remembered trail while its key still matches, else on the tenant layer alone. */
    private fun initialTrail(): List<LayerState> {
        val saved = remembered
        return if (saved != null && saved.first == memoryKey) {
            // A remembered entry without a list still opens on the tenant layer.
            saved.second ?: listOf(tenantLayer())
        } else {
            listOf(tenantLayer())
        }
    }

    /**
     * trail.last() throws on an empty trail, so the trail must keep at least one layer.
     */
    val focus: LayerState get() = trail.last()

    /** Whether any tables sit in the "more" section. */
    val moreAvailable: Boolean get() = visible.second.isNotEmpty()

    /**
     * This holds only after the tenant layer has finished loading.
     */
    val noTables: Boolean
        get() = focus.kind == NodeKind.TENANT && !focus.loading &&
            visible.first.isEmpty() && visible.second.isEmpty()

    // ── trail ───────────────────────────────────────────────────────────────────

    fun update(id: String, change: (LayerState) -> LayerState) {
        moveTrail(trail.map { if (it.id == id) change(it) else it })
    }

    /** Forget keys of layers no longer on the trail and load every layer whose fetch key changed. */
    private fun sync() {
        val live = trail.map { it.id }.toSet()
        // Dropping ids of layers that left the trail makes their pending replies stale, since
        // requested[id] is then null.
        requested.keys.retainAll(live)
        for (layer in trail) {
            val key = fetchKey(layer, tablesKey)
            // A layer is reloaded only when its fetch key changes. Writing the new key first makes
            // any reply still in flight for the old key fail current() and be dropped.
            if (requested[layer.id] != key) {
                requested[layer.id] = key
                scope.launch { load(layer, key) }
            }
        }
    }

    /** Put a reply on the layer it answers, without loading the trail again. */
    private fun patch(id: String, change: (LayerState) -> LayerState) {
        // Layers are matched by id. If the layer has left the trail, the map leaves the trail
        // unchanged.
        trail = trail.map { if (it.id == id) change(it) else it }
        // Replies are remembered too, so a later controller with the same key opens on the loaded
        // layers.
        remembered = memoryKey to trail
    }

    private suspend fun load(layer: LayerState, key: String) {
        // Latest question wins: a reply only lands while its key is still wanted.
        val current = { requested[layer.id] == key }
        patch(layer.id) { it.copy(loading = true, error = null) }
        try {
            when (layer.kind) {
                NodeKind.TENANT -> loadTenant(layer, current)
                NodeKind.TABLE -> loadTable(layer, current)
                NodeKind.ROW -> loadRow(layer, current)
            }
        } catch (error: Throwable) {
            // A stale failure is dropped so it cannot overwrite the state set by a newer reply.
            if (current()) patch(layer.id) {
                it.copy(loading = false, error = describe(error))
            }
        }
    }

    private suspend fun loadTenant(layer: LayerState, current: () -> Boolean) {
        // One read for the gate and every table's head, or none when tenantRead has nothing to ask.
        val livePart = (visible.first + visible.second).map { it.entity }
        val read = tenantRead(sphere, livePart, held, tenantCode)
        // With nothing to ask, the tables still show, built from an empty reply.
        val data: JsonObject = if (read == null) JsonObject(emptyMap())
        else graphql.execute(read.document, read.variables)
        // Another key may have been asked for while the read was suspended, so this reply is
        // discarded.
        if (!current()) return

        val secondaryEntities = visible.second.map { it.entity }.toSet()
        val tables = livePart.map { entity ->
            val type = sphere.nodes.getValue(entity)
            val alias = read?.aliases?.get(entity)
            // A table without an alias, or any table when read is null, gets no count and no
            // badge.
            val count = alias?.let { data[it].totalRows() }
            ViewNode(
                key = "$TABLE_PREFIX$entity",
                kind = NodeKind.TABLE,
                entity = entity,
                text = type.plural,
                caption = "",
                color = type.color,
                size = tableSize(count),
                expandable = true,
                badge = count?.let { localeText(it.toString(), LocaleKind.COUNT) },
                group = if (entity in secondaryEntities) SECTION_MORE else SECTION_TABLES,
                count = count,
            )
        }

        val rootType = sphere.nodes[sphere.root]
        val gate = if (read?.root == true) data["root"] as? JsonObject else null

        patch(layer.id) {
            // With the gate row read, the hub shows that row.
            val hub = if (gate != null && rootType != null) {
                it.hub.copy(
                    text = nodeText(rootType, gate, held),
                    caption = nodeCaption(rootType, gate, held),
                    status = nodeStatus(rootType, gate),
                    pid = gate.idString(),
                )
            } else {
                it.hub
            }
            // count here is the number of tables, not of rows.
            it.copy(hub = hub, loading = false, items = tables, total = tables.size)
        }
    }

    private suspend fun loadTable(layer: LayerState, current: () -> Boolean) {
        val type = sphere.nodes.getValue(layer.entity)
        val document = rowsDocument(type, held)
        val page = type.paged
        // error() throws IllegalStateException, which load catches and shows on the layer.
        if (document == null || page == null) error("${type.plural} cannot be searched.")
        // One call: a search, a narrowing by link, or both at once.
        val variables = buildJsonObject {
            put(page.argName, searchRequest(type, layer.query, tenantCode, layer.linked))
        }
        val data = graphql.execute(document, variables)
        if (!current()) return
        val connection = data[page.field]
        // A missing count shows as 0.
        val total = connection.totalRows() ?: 0
        patch(layer.id) {
            it.copy(
                hub = it.hub.copy(
                    badge = localeText(total.toString(), LocaleKind.COUNT),
                ),
                loading = false,
                // Rows reached through a link carry the link's inverse.
                items = connection.rows().map { rowNode(sphere, type, layer.entity, it, held, "${layer.entity}:${it.idString()}", inverse = layer.linked?.inverse) },
                total = total,
            )
        }
    }

    private suspend fun loadRow(layer: LayerState, current: () -> Boolean) {
        val type = sphere.nodes.getValue(layer.entity)
        val wanted = readableLinks(sphere, type, held)
        val items = mutableListOf<ViewNode>()
        if (wanted.isNotEmpty() && layer.pid != null) {
            val read = linksRead(sphere, type, wanted, held, layer.pid, tenantCode, INLINE_ROWS)
            val (data, failure) = graphql.executePartial(read.document, read.variables)
            if (!current()) return
            // The partial failure message is shown only when the row itself is missing. Otherwise
            // link data is used as far as it came back.
            val row = data[type.singleField] as? JsonObject
                // An empty answer means the row is gone or out of reach: say so instead of
                // showing a row without links.
                ?: throw IllegalStateException(
                    failure ?: "This ${type.label.lowercase()} is gone, or is not yours to read.",
                )
            for (link in wanted) {
                val target = sphere.nodes.getValue(link.target)
                if (!link.many) {
                    (row[link.field] as? JsonObject)?.let { parent ->
                        items += rowNode(sphere, target, link.target, parent, held,
                            "${link.field}:${parent.idString()}", link = link)
                    }
                    continue
                }
                val connection = read.aliases?.get(link.field)?.let { data[it] }
                val nodes = connection.rows()
                // Without a count, the returned rows are taken as the total, so the link never
                // becomes a collection.
                val total = connection.totalRows() ?: nodes.size
                // A link with 45 rows counted but 20 returned becomes one collection node instead
                // of 20 row nodes.
                if (total > nodes.size) {
                    // Too many behind one link to sit on this layer: the link itself becomes a
                    // collection node that opens as a paged table narrowed by this link.
                    items += collectionNode(
                        link, target, total,
                        layer.pid,
                        layer.hub.text,
                    )
                } else {
                    nodes.forEach { child ->
                        items += rowNode(sphere, target, link.target, child, held,
                            "${link.field}:${child.idString()}", link = link)
                    }
                }
            }
        }
        // This check repeats for the path that skipped the read, when there are no links or no
        // pid. That path patches an empty layer with badge 0.
        if (!current()) return
        // Nodes that carry a link add their count (0 when null), others add one. Two plain nodes
        // and a linked one counting 45 give 47.
        val reach = items.sumOf { if (it.linked != null) it.count ?: 0 else 1 }
        patch(layer.id) {
            it.copy(
                hub = it.hub.copy(
                    badge = localeText(reach.toString(), LocaleKind.COUNT),
                ),
                loading = false,
                items = items,
                total = items.size,
            )
        }
    }

    /**
     * Missing or blank messages fall back to a fixed text.
     */
    private fun describe(error: Throwable): String =
        error.message?.trim()?.takeIf { it.isNotEmpty() } ?: "The server could not answer."

    // ── cursor + navigation ─────────────────────────────────────────────────────

    fun nodeOf(ref: NodeRef?): Pair<LayerState, ViewNode>? {
        if (ref == null) return null
        val layer = trail.find { it.id == ref.layerId } ?: return null
        // The hub is found by its key, not among the items.
        if (ref.key == HUB_KEY) return layer to layer.hub
        val node = layer.items.find { it.key == ref.key } ?: return null
        return layer to node
    }

    private fun showDetails(ref: NodeRef, node: ViewNode) {
        selected = ref
        val type = sphere.nodes[node.entity]
        // Rows, and the tenant's hub once its row is known, fetch their columns.
        val fetchable = type != null && (node.kind == NodeKind.ROW ||
            node.kind == NodeKind.TENANT && node.pid != null)
        details = DetailsState(ref, node, fetchable, emptyList(), null)
        if (type == null || !fetchable) return
        scope.launch {
            runCatching {
                val document = detailsDocument(type, held)
                val variables = buildJsonObject { put(type.idArg, node.pid) }
                val data = graphql.execute(document, variables)
                data[type.singleField] as? JsonObject
            }.let { result ->
                val stillWanted = { details?.ref == ref }
                result.fold(
                    onSuccess = { row ->
                        if (stillWanted()) {
                            val builtRows = if (row == null) emptyList() else
                                readable(type.details, held)
                                    .map { it.label to columnText(it, row) }
                                    .filter { it.second != "" }
                            details = details?.copy(
                                loading = false,
                                rows = builtRows,
                                error = if (row == null) "This row is gone, or is not yours to read." else null,
                            )
                        }
                    },
                    onFailure = { err ->
                        if (stillWanted()) details =
                            details?.copy(loading = false, error = describe(err))
                    },
                )
            }
        }
    }

    /** Select a node (or clear it), fetching the row's details when it has some to read. */
    fun select(ref: NodeRef?) {
        val found = nodeOf(ref)
        if (ref != null && found != null) {
            showDetails(ref, found.second)
        } else {
            selected = null
            details = null
        }
    }

    /** Open a node's own layer, or walk back to a hub or into a layer already opened from the node. */
    fun expand(ref: NodeRef) {
        val (layer, node) = nodeOf(ref) ?: return
        val at = trail.indexOfFirst { it.id == layer.id }

        if (ref.key == HUB_KEY) {
            // Choosing a hub keeps its layer as the focus.
            moveTrail(trail.take(at + 1)) // drop the layers past this hub
            return
        }
        if (!node.expandable) {
            select(ref)
            return
        }

        // Already expanded from THIS node — walk into the layer we made rather than re-open it.
        val next = trail.getOrNull(at + 1)
        // The layer already opened from this node keeps its items. Only layers past it are
        // dropped.
        if (next != null && next.parent == ref) {
            moveTrail(trail.take(at + 2))
            select(NodeRef(next.id, HUB_KEY))
            return
        }

        val opened = LayerState(
            id = layerId(),
            // A table node opens as a table, any other node as its row.
            kind = if (node.kind == NodeKind.TABLE) NodeKind.TABLE else NodeKind.ROW,
            entity = node.entity,
            hub = node.copy(
                key = HUB_KEY,
                badge = if (node.kind == NodeKind.TABLE) node.badge else null,
            ),
            pid = node.pid,
            linked = node.linked,
            parent = ref,
        )
        // Opening from a node replaces every layer after the one it sits on.
        moveTrail(trail.take(at + 1) + opened)
        if (node.kind == NodeKind.ROW) {
            // A row opens with its own hub selected and its details fetched.
            showDetails(NodeRef(opened.id, HUB_KEY), opened.hub)
        } else {
            selected = null
            details = null
        }
    }

    /** Jump to an earlier layer, walking the trail back and clearing any open details. */
    fun walkBack(index: Int) {
        // Index 0 leaves only the tenant layer.
        moveTrail(trail.take(index + 1))
        selected = null
        details = null
    }

    /** Close the details, else pop a layer; false when only the first layer is left. */
    fun stepBack(): Boolean {
        when {
            details != null -> select(null)
            // This pops only the focused layer.
            trail.size > 1 -> walkBack(trail.size - 2)
            else -> return false
        }
        return true
    }

    /** Cycle the cursor within the focused layer; returns the selected ref (or null if empty). */
    fun move(step: Int): NodeRef? {
        val flow = shownNodes(focus).nodes
        if (flow.isEmpty()) return null
        // The index is -1 when the selection sits on another layer or is not found, so step 1
        // lands on the first node.
        val at = if (selected?.layerId == focus.id) flow.indexOfFirst { it.key == selected?.key } else -1
        // Double modulo keeps the index in range for negative steps too: with 5 nodes, at 0 and
        // step -1 gives ((-1 % 5) + 5) % 5 = 4, the last node.
        val next = flow[((at + step) % flow.size + flow.size) % flow.size]
        val ref = NodeRef(focus.id, next.key)
        select(ref)
        return ref
    }

    // ── persistence ─────────────────────────────────────────────────────────────

    /** Commit the trail, remember it under [memoryKey] and load what its layers still lack. */
    private fun moveTrail(next: List<LayerState>) {
        trail = next
        remembered = memoryKey to next
        sync()
    }
}

/** The last trail, keyed by sphere/viewer/tenant/tables, kept across controllers. */
private var remembered: Pair<String, List<LayerState>?>? = null

private const val HUB_KEY = "#hub"
private const val TABLE_PREFIX = "table:"
private const val SECTION_TABLES = "tables"
private const val SECTION_MORE = "more"
