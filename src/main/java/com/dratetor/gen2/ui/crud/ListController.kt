package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The milliseconds a search term rests before it is used. */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * View-model of a list screen.
 *
 * Owns the [ListQuery], the smart-hide latch and the loading/error state, and
 * turns them into [Page]s via [EntityRepository]. The UI renders each
 * [ListUiState]; it decides nothing.
 */
class ListController(
    /** The view to show — its field metadata. */
    val spec: EntitySpec,
    /** The grid's columns. */
    val columns: List<ColumnSpec>,
    /** The bound document name; `null` for a view with no bound document. */
    private val document: String?,
    /** A relation the grid is bound to; `null` for an unbound grid. */
    private val linkedTo: LinkedTo?,
    private val repository: EntityRepository,
    private val sessions: SessionStore,
    private val scope: CoroutineScope,
    /**
     * Where smart-hide and local filtering read cell values, and where filter
     * controls look up their field.
     */
    val context: CellContext,
    /**
     * Loads the whole table instead of asking the server's search. Null when
     * [serverPaged] holds; otherwise filtering, sorting and paging run locally
     * in [localRows].
     */
    private val readAll: (suspend () -> List<JsonObject>?)? = null,
    initial: ListQuery = ListQuery(),
) {
    /**
     * Smart-hide columns start hidden until the latch shows them after a load.
     */
    private val _state = MutableStateFlow(
        ListUiState(query = initial, shown = columns.filterNot { it.smartHide }),
    )

    val uiState: StateFlow<ListUiState> = _state.asStateFlow()

    /** Which smart-hide columns currently show. */
    private val latch = SmartHideLatch()

    private var loading: Job? = null

    /** The whole table once loaded for local paging; null when paging on the server or after [reload]. */
    private var whole: List<JsonObject>? = null

    /**
     * Search + sort + page entirely on the server: every ask is sent to the
     * server's search endpoint, which returns one page plus the filtered total.
     * Requires no [readAll], a search field on the spec and a bound document.
     */
    val serverPaged = readAll == null && spec.searchField != null && document != null

    /** `true` when the grid is bound to a relation or loads its rows through [readAll]. */
    val linked: Boolean
        get() = linkedTo != null || readAll != null

    /**
     * Whether [column] sorts/filters: on the server only with a sort/filter key,
     * locally only when the column has no parts.
     */
    fun sortable(column: ColumnSpec) = if (serverPaged) column.sortKey != null else column.parts == null
    fun filterable(column: ColumnSpec) = if (serverPaged) column.filterKey != null else column.parts == null

    /**
     * What [column]'s filter control renders: the field's own [Control], or
     * `null` for a grid column made of parts.
     */
    fun controlOf(column: String): Control? =
        if (columns.firstOrNull { it.key == column }?.parts == null) context.fieldAt(column)?.control else null

    /** Drop the cached table and fetch again. */
    fun reload() {
        // Clearing the cache makes the next local load read the table again.
        whole = null
        load()
    }

    /**
     * The search term changed — debounced, and back to the first page.
     */
    fun onTerm(term: String) {
        // Not routed through ask, because the term change is debounced while the other query
        // changes load at once.
        _state.update { it.copy(query = it.query.copy(term = term, page = 0)) }
        load(debounceMs = SEARCH_DEBOUNCE_MS)
    }

    /** Whole-value vs contains for the free-text term. */
    fun onMatchExact(exact: Boolean) = ask { it.copy(matchExact = exact, page = 0) }

    /** Header tap: cycles the column's sort. */
    fun onSort(column: ColumnSpec) {
        // Taps on unsortable columns change nothing and trigger no reload.
        if (!sortable(column)) return
        ask { it.copy(sorts = cycleSort(it.sorts, column.key), page = 0) }
    }

    fun removeSort(column: String) = ask { it.copy(sorts = it.sorts.filterNot { s -> s.column == column }, page = 0) }
    fun clearSorts() = ask { it.copy(sorts = emptyList(), page = 0) }

    /** Add one predicate; both parts required. */
    fun addFilter(column: String, value: String) {
        // An incomplete predicate is ignored without a reload.
        if (column.isEmpty() || value.isEmpty()) return
        ask {
            it.copy(
                filters = com.dratetor.gen2.ui.crud.addFilter(it.filters, FilterEntry(column = column, value = value)),
                page = 0,
            )
        }
    }

    /** Check/uncheck one value filter on [column]. */
    fun toggleFilter(column: String, value: String) {
        val entry = FilterEntry(column = column, value = value)
        ask {
            it.copy(
                filters = if (entry in it.filters) it.filters - entry else com.dratetor.gen2.ui.crud.addFilter(it.filters, entry),
                page = 0,
            )
        }
    }

    /**
     * Set (or clear) one side of a range: drops the column's entry for that
     * [operator] and adds the new one formatted for the wire. An empty [value]
     * just removes it.
     */
    fun setBound(column: String, operator: FilterOp, value: String, dateTime: Boolean) = ask { query ->
        val others = query.filters.filterNot { it.column == column && it.operator == operator }
        query.copy(
            filters = if (value.isEmpty()) {
                others
            } else {
                others + FilterEntry(column = column, value = rangeBound(operator, value, dateTime), operator = operator)
            },
            page = 0,
        )
    }

    fun removeFilter(entry: FilterEntry) = ask { it.copy(filters = it.filters - entry, page = 0) }

    /** Drop every filter on [column]. */
    fun removeFilter(column: String) = ask { it.copy(filters = it.filters.filterNot { f -> f.column == column }, page = 0) }

    fun clearFilters() = ask { it.copy(filters = emptyList(), page = 0) }

    /**
     * The clamp uses the page count of the current state, from before the reload. With 4 pages,
     * page 9 becomes 3.
     */
    fun onPage(page: Int) = ask { it.copy(page = page.coerceIn(0, (_state.value.pageCount - 1))) }
    fun onPageSize(size: Int) = ask { it.copy(page = 0, pageSize = size) }

    /** Show/hide the filter panel. */
    fun toggleFilters() = _state.update { it.copy(filtersOpen = !it.filtersOpen) }

    /**
     * The export request: the current search, sorted, with paging stripped so
     * the server returns the whole filtered set. Null when not server-paged or
     * when linked.
     */
    fun exportRequest(): JsonObject? {
        if (!serverPaged || linked) return null
        // Drop paging so the server returns everything matching, keep sort + search.
        return JsonObject(searchRequest(columns, _state.value.query, linkedTo, 0, 0) - "limit" - "offset")
    }

    /**
     * The rows to export: on the server, the current search re-run from the
     * first row and capped by [cap]; locally, the matching rows truncated to
     * [cap].
     */
    suspend fun exportRows(cap: Int): List<JsonObject> {
        val now = _state.value
        if (serverPaged) {
            val request = searchRequest(
                columns, now.query, linkedTo,
                0, now.totalRows.coerceIn(1, cap),
            )
            // serverPaged requires a bound document, so the non-null assertion holds here.
            return repository.search(spec, document!!, request).rows
        }
        // With no cached table the export is empty rather than triggering a read.
        return localRows(context, columns, whole ?: emptyList(), now.query).take(cap)
    }

    /**
     * The columns an export writes: the grid's columns first, then the readable
     * schema fields present in [rows], except `lck` and `pid`.
     */
    fun csvColumns(rows: List<JsonObject>): List<ColumnSpec> {
        // These are keys already exported as grid columns, so no field is written twice.
        val shown = columns.mapTo(mutableSetOf()) { it.key }
        val rest = spec.fields
            .filter { it.readable && it.name != LOCK_FIELD && it.name != ID_FIELD && it.name !in shown && rows.any { row -> row.containsKey(it.name) } }
            .map { ColumnSpec(key = it.name, label = it.label) }
        return columns + rest
    }

    private fun ask(change: (ListQuery) -> ListQuery) {
        _state.update { it.copy(query = change(it.query)) }
        load()
    }

    /**
     * Where row [index] of the loaded page stands in the whole result list, so a
     * detail screen can step through the results. `null` when there is no such
     * row on the loaded page.
     */
    fun trail(index: Int): TrailPosition? {
        val state = _state.value
        val pids = state.rows.map { row -> row.pid() ?: "" }
        val selected = pids.getOrNull(index) ?: return null
        // Page 2 with pageSize 25 gives base 50, so index 3 is result 53.
        val base = state.page * state.pageSize
        val trail = if (serverPaged) {
            val query = state.query
            RowTrail(
                total = state.totalRows,
                first = base,
                pids = pids,
                pageSize = state.pageSize,
            ) { offset, limit ->
                val page = repository.search(
                    spec, document!!, searchRequest(columns, query, linkedTo, offset, limit),
                )
                // Rows without a pid map to the empty string, as on the loaded page, so positions
                // stay aligned.
                page.rows.map { row -> row.pid() ?: "" }
            }
        } else {
            // Local: every matching row is already held, so nothing is fetched.
            val all = localRows(context, columns, whole ?: emptyList(), state.query).map { row -> row.pid() ?: "" }
            // Every matching pid is given with pageStart 0, so base + index addresses this whole
            // list directly.
            RowTrail(total = all.size, first = 0, pids = all, pageSize = state.pageSize) { _, _ -> emptyList() }
        }
        return TrailPosition(trail = trail, position = base + index, pid = selected)
    }

    /**
     * Fetch the current query's slice after [debounceMs], cancelling any fetch
     * still running.
     */
    private fun load(debounceMs: Long = 0) {
        // Cancel the previous fetch first, so a slower earlier response can never overwrite the
        // state of a newer query.
        loading?.cancel()
        loading = scope.launch {
            // The debounce runs inside the job, so a further keystroke within 300 ms cancels it
            // before any request is sent.
            if (debounceMs > 0) delay(debounceMs)

            _state.update { it.copy(loading = true, message = null) }
            // The query this fetch is for.
            val dispatched = _state.value.query

            try {
                val slice = if (serverPaged) {
                    repository.search(
                        spec, document!!,
                        searchRequest(columns, dispatched, linkedTo, dispatched.page * dispatched.pageSize, dispatched.pageSize),
                    )
                } else {
                    // The whole table, cached: from readAll, else the repository's full read.
                    val rows = whole ?: (readAll?.invoke()
                        ?: repository.all(spec, document ?: spec.documents.list ?: "", sessions.session.value?.tenantCode)).also { whole = it }
                    val sorted = localRows(context, columns, rows, dispatched)
                    // Page 2 with pageSize 25 drops 50 rows and takes the next 25, while totalRows
                    // stays the full filtered count.
                    Page(rows = sorted.drop(dispatched.page * dispatched.pageSize).take(dispatched.pageSize), totalRows = sorted.size)
                }
                val shown = latch.shown(context, columns, dispatched.question, slice.rows)
                _state.update { it.copy(rows = slice.rows, totalRows = slice.totalRows, shown = shown, loading = false) }
                // Never leave the user on a page that no longer exists.
                if (dispatched.page > _state.value.pageCount - 1) onPage(_state.value.pageCount - 1)
            } catch (e: ServerException) {
                // Only ServerException is handled. Cancellation passes through, so a superseded
                // job leaves the state to its successor.
                _state.update { it.copy(rows = emptyList(), loading = false, message = e.message) }
            }
        }
    }
}

/**
 * The search request for one page of [query]: the window ([offset], [limit]), the trimmed term with
 * its match mode, the sorts and filters of columns that carry a server key, and the parent link.
 * Sorts and filters on columns without a sort/filter key are left out, since the server has no
 * name for them.
 */
internal fun searchRequest(
    columns: List<ColumnSpec>,
    query: ListQuery,
    linkedTo: LinkedTo?,
    offset: Int,
    limit: Int,
): JsonObject = buildJsonObject {
    put("limit", limit)
    put("offset", offset)
    val term = query.term.trim()
    // The match mode only means something with a term, so a blank term sends neither.
    if (term.isNotEmpty()) {
        put("searchTerm", term)
        put("matchExact", query.matchExact)
    }
    val byKey = columns.associateBy { it.key }
    val sorts = query.sorts.mapNotNull { sort -> byKey[sort.column]?.sortKey?.let { it to sort.descending } }
    if (sorts.isNotEmpty()) {
        putJsonArray("orderBy") {
            for ((field, descending) in sorts) add(buildJsonObject {
                put("field", field)
                put("direction", if (descending) "DESC" else "ASC")
            })
        }
    }
    val filters = query.filters.mapNotNull { filter -> byKey[filter.column]?.filterKey?.let { it to filter } }
    if (filters.isNotEmpty()) {
        putJsonArray("filters") {
            for ((field, filter) in filters) add(buildJsonObject {
                put("field", field)
                put("value", filter.value)
                put("operator", filter.operator.name)
            })
        }
    }
    if (linkedTo != null) {
        putJsonObject("linkedTo") {
            put("field", linkedTo.field)
            put("pid", linkedTo.pid)
        }
    }
}

/**
 * The rows of a locally held table that answer [query], sorted; paging is left to the caller. The
 * term matches any column's text (whole text when exact, else contained, ignoring case). Equality
 * filters on one column are alternatives, filters on different columns all apply, and range
 * bounds compare numbers as numbers and everything else as text.
 */
internal fun localRows(
    context: CellContext,
    columns: List<ColumnSpec>,
    rows: List<JsonObject>,
    query: ListQuery,
): List<JsonObject> {
    val term = query.term.trim()
    val byKey = columns.associateBy { it.key }
    // A column the grid doesn't show is read as a plain path.
    fun textOf(row: JsonObject, column: String): String =
        byKey[column]?.let { cellText(context, row, it) } ?: displayText(row.at(column))
    val matching = rows.filter { row ->
        val termMatches = term.isEmpty() || columns.any { column ->
            val text = cellText(context, row, column)
            if (query.matchExact) text.equals(term, ignoreCase = true) else text.contains(term, ignoreCase = true)
        }
        termMatches && query.filters.groupBy { it.column }.all { (column, filters) ->
            val equal = filters.filter { it.operator == FilterOp.EQ }
            val bounds = filters.filter { it.operator != FilterOp.EQ }
            val raw = (row.at(column) as? JsonPrimitive)?.contentOrNull ?: textOf(row, column)
            (equal.isEmpty() || equal.any { textOf(row, column).equals(it.value, ignoreCase = true) || raw == it.value }) &&
                bounds.all { bound ->
                    val order = compareCells(raw, bound.value)
                    if (bound.operator == FilterOp.GTE) order >= 0 else order <= 0
                }
        }
    }
    if (query.sorts.isEmpty()) return matching
    // The first sort decides; each later one only breaks ties of the ones before it.
    val comparator = query.sorts.map { sort ->
        Comparator<JsonObject> { a, b ->
            val order = compareCells(textOf(a, sort.column), textOf(b, sort.column))
            if (sort.descending) -order else order
        }
    }.reduce { first, next -> first.then(next) }
    return matching.sortedWith(comparator)
}

/** Orders two cell texts: as numbers when both are numbers, else as text ignoring case. */
private fun compareCells(a: String, b: String): Int {
    val x = a.toDoubleOrNull()
    val y = b.toDoubleOrNull()
    return if (x != null && y != null) x.compareTo(y) else a.compareTo(b, ignoreCase = true)
}

/**
 * One header tap on [column]: an unsorted column joins the sort ascending, an ascending one turns
 * descending in place, and a descending one leaves the sort.
 */
internal fun cycleSort(sorts: List<SortEntry>, column: String): List<SortEntry> {
    val current = sorts.firstOrNull { it.column == column } ?: return sorts + SortEntry(column)
    return if (current.descending) sorts - current
    else sorts.map { if (it.column == column) it.copy(descending = true) else it }
}

/** [filters] with [entry] added; an entry already there is not added twice. */
internal fun addFilter(filters: List<FilterEntry>, entry: FilterEntry): List<FilterEntry> =
    if (entry in filters) filters else filters + entry

/**
 * A range bound's wire value. A date-time column bounded by a bare date takes the day's first
 * moment as the lower bound and its last as the upper, so "to 2026-03-01" keeps that day's rows;
 * a bound with minutes gets its seconds the same way. Anything else goes up as typed.
 */
internal fun rangeBound(operator: FilterOp, value: String, dateTime: Boolean): String {
    val trimmed = value.trim()
    if (!dateTime) return trimmed
    val upper = operator == FilterOp.LTE
    return when {
        Regex("\\d{4}-\\d{2}-\\d{2}").matches(trimmed) -> trimmed + if (upper) "T23:59:59" else "T00:00:00"
        Regex("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}").matches(trimmed) ->
            trimmed.replace(' ', 'T') + if (upper) ":59" else ":00"
        else -> trimmed
    }
}
