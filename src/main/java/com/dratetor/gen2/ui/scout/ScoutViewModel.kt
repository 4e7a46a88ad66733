package com.dratetor.gen2.ui.scout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.platform.storedText
import com.dratetor.gen2.ui.platform.storeText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Rows fetched per page when exporting. */
private const val EXPORT_PAGE = 1000

/** The key under which a user's collapsed query panel is remembered, per definition. */
fun collapsedKey(viewer: String, pid: String): String =
    "rpm.scout.collapsed:" + viewer + ":" + pid

/** The most rows an export may take. */
const val SCOUT_EXPORT_ROW_CAP = 10_000

class ScoutViewModel(
	val catalogue: ScoutCatalogue,
	private val repository: ScoutRepository,
	/**
	* The pid of the scout this screen was opened on, or `null` when it was
	* opened on a new scout.
	*/
	val saved: String?,
	private val viewer: String,
	private val zone: String?,
) : ViewModel() {

	// Built from the working copy when one survives; otherwise an empty state,
	// marked as loading when there is a saved scout to fetch.

	private val copyKey = "$viewer|${saved ?: "new"}"

	private val left = repository.workingCopies[copyKey]

	private val stateFlow = MutableStateFlow(
		left?.let {
			ScoutUiState(
				draft = it.draft,
				name = it.name,
				baseline = it.baseline,
				ran = it.ran,
				results = it.results,
				page = it.page,
				collapsed = it.collapsed,
			)
		} ?: ScoutUiState(
			loading = saved != null,
		),
	)

	val state: StateFlow<ScoutUiState> = stateFlow.asStateFlow()

	// Each fetch gets a number; only the answer to the latest request is
	// kept, so a slow older response cannot put a stale page back.
	private var request = 0
	private var running: Job? = null

	// Once this scout is gone (deleted, or kept under another pid) its
	// working copy is no longer stored.
	private var retired = false

	init {
		// Fetch the saved scout only when no working copy survived.
		if (saved != null && left == null) viewModelScope.launch { load(saved) }
	}

	private fun set(change: ScoutUiState.() -> ScoutUiState) {
		stateFlow.update { it.change() }
		// Remember the working copy, except while loading or after a failed load.
		val now = stateFlow.value
		// While retired, loading, or after a failed load, the stored working copy is left as it
		// was.
		if (!retired && !now.loading && now.loadError == null) repository.workingCopies[copyKey] = WorkingCopy(
			now.draft, now.name, now.baseline, now.ran, now.results, now.page, now.collapsed,
		)
	}

	private suspend fun load(pid: String) {
		val kept = try {
			repository.saved(pid)
		} catch (e: Exception) {
			set { copy(loading = false, loadError = e.message ?: "This scout could not be opened.") }
			return
		}
		if (kept == null) {
			set { copy(loading = false, loadError = "This scout is not one of yours, or it has been deleted.") }
			return
		}
		// A definition that throws while being read is reported the same way as one that yields
		// null.
		val loaded = runCatching { fromDefinition(kept.definition) }.getOrNull()
		if (loaded == null) {
			set { copy(loading = false, loadError = "This scout could not be read.") }
			return
		}
		set {
			copy(
				draft = loaded, name = kept.name, baseline = toDefinition(loaded), loading = false,
				collapsed = storedText(collapsedKey(viewer, pid)) == "1",
			)
		}
		// Opening a saved scout shows its first page at once, at the scout's own page size.
		run(toQuery(loaded), loaded.table, loaded.summarise, page = 0, pageSize = loaded.pageSize)
	}

	fun edit(draft: Draft) = set {
		copy(draft = draft)
	}

	fun run(query: JsonObject, table: String, grouped: Boolean, page: Int, pageSize: Int) {
		// Each run takes a new number. When a reply arrives, it is applied only if no later run,
		// startOn or startAgain has raised the count since.
		val id = ++request
		set { copy(running = true, runError = null) }
		running = viewModelScope.launch {
			try {
				// Pages count from zero: page 2 of size 50 asks for 50 rows from offset 100.
				val found = repository.results(query, limit = pageSize, offset = pageSize * page, zone = zone)
				if (id == request) set {
					copy(
						running = false,
						ran = Ran(query, table, grouped),
						results = found,
						page = page,
					)
				}
			} catch (e: Exception) {
				if (id == request) set {
					copy(results = null, running = false, runError = e.message ?: "The scout could not run.")
				}
			}
		}
	}

	fun runDraft() {
		val now = stateFlow.value
		if (now.problem == null) run(toQuery(now.draft), now.draft.table, now.draft.summarise, page = 0, pageSize = now.draft.pageSize)
	}

	fun page(page: Int) {
		val now = stateFlow.value
		val ran = now.ran ?: return
		// The page size comes from the current draft, which may differ from the size of the last
		// run.
		run(ran.query, ran.table, ran.grouped, page, now.draft.pageSize)
	}

	fun pageSize(size: Int) {
		set { copy(draft = draft.copy(pageSize = size)) }
		// Changing the size reruns from page 0, and only if something has already run.
		stateFlow.value.ran?.let { ran -> run(ran.query, ran.table, ran.grouped, page = 0, pageSize = size) }
	}

	/**
	* Whether the draft has any columns, filters or summary set.
	*/
	fun worked(): Boolean {
		val draft = stateFlow.value.draft
		return draft.include.isNotEmpty() || draft.where.isNotEmpty() || draft.summarise
	}

	/**
	* Starts a fresh draft on the given entity with its starting columns.
	*/
	fun startOn(entity: String) {
		// Raising the count makes any reply still in flight be ignored, so it cannot bring back
		// results for the draft being replaced.
		request++
		set {
			copy(
				draft = Draft(table = entity, columns = startingColumns(catalogue, entity), pageSize = draft.pageSize),
				results = null, ran = null, running = false, runError = null,
			)
		}
	}

	/**
	* Clears the draft, keeping only its page size.
	*/
	fun startAgain() {
		request++
		set {
			copy(
				draft = Draft(pageSize = draft.pageSize),
				results = null, ran = null, running = false, runError = null, page = 0,
			)
		}
	}

	fun toggleCollapsed() {
		set { copy(collapsed = !collapsed) }
		// Only a saved scout has a key to remember this under.
		saved?.let { storeText(collapsedKey(viewer, it), if (stateFlow.value.collapsed) "1" else null) }
	}

	// ── Keep and Delete ─────────────────────────────────────────────────────
	//
	// Both rethrow failures to the caller after clearing the busy flag.

	suspend fun keep(pid: String?, name: String, text: String?): SavedScout {
		// No text keeps what is on screen now.
		val definition = text ?: toDefinition(stateFlow.value.draft)
		set { copy(busy = true) }
		val kept = try {
			repository.save(pid, name, definition).also { k ->
				// Kept under another pid: this working copy no longer stands for
				// the scout that was opened.
				if (k.pid != saved) retire()
				set { copy(baseline = definition, name = k.name) }
			}
		} catch (e: Throwable) {
			set { copy(busy = false) }
			throw e
		}
		set { copy(busy = false) }
		return kept
	}

	suspend fun delete() {
		val pid = saved ?: return
		set { copy(busy = true) }
		try {
			// The working copy is dropped only after the delete succeeds. A failed delete keeps
			// it.
			repository.delete(pid); retire()
		} catch (e: Throwable) {
			set { copy(busy = false) }
			throw e
		}
		set { copy(busy = false) }
	}

	private fun retire() {
		retired = true
		repository.workingCopies.remove(copyKey)
	}

	// ── Export ──────────────────────────────────────────────────────────────
	//
	// Reads up to 10,000 rows of the last run, 1,000 at a time.

	suspend fun exportRows(): List<ScoutResultRow> {
		val now = stateFlow.value
		val ran = now.ran ?: return emptyList()
		val total = now.results?.totalRows ?: 0
		val wanted = minOf(total, SCOUT_EXPORT_ROW_CAP)
		val rows = mutableListOf<ScoutResultRow>()
		var offset = 0
		while (offset < wanted) {
			// With 2,500 rows this fetches 1,000 at offset 0, 1,000 at 1,000 and 500 at 2,000.
			// With no results, the total is 0 and nothing is fetched.
			val result = repository.results(ran.query, limit = minOf(EXPORT_PAGE, wanted - offset), offset = offset, zone = zone)
			rows.addAll(result.rows)
			offset += EXPORT_PAGE
		}
		return rows
	}

	/**
	 * A ServerException message is preferred, then any other message, then a fixed fallback.
	 */
	fun messageOf(e: Throwable): String = (e as? ServerException)?.message ?: e.message ?: "That did not work."
}
