package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * The scout module's outbound port to the API.
 *
 * It holds the operator's saved queries and the working copy of each
 * scout screen, and runs the scout documents of the application's
 * [spec].
 */
class ScoutRepository(
    private val graphql: GraphQLClient,
    /** The application's scout screen, or null when it has none. */
    val spec: ScoutSpec?,
) {

    /**
     * Every call except refreshMine reaches the API through here, so they throw when the
     * application has no scout screen.
     */
    private fun documents(): ScoutDocuments =
        spec?.documents ?: error("This application has no Scout screen.")

    private val _mine = MutableStateFlow<List<SavedScout>>(emptyList())
    val mine: StateFlow<List<SavedScout>> = _mine.asStateFlow()

    /**
     * The query each screen is currently looking at, keyed by the
     * screen's key. Held in memory only.
     */
    @Suppress("ktlint:standard:property-naming")
    val workingCopies = mutableMapOf<String, WorkingCopy>()

    /** Whether any screen holds a bench the operator has not kept. */
    fun anyUnsaved(): Boolean = workingCopies.values.any { it.unsaved }

    /** Reload the operator's saved queries for every screen; a failed request leaves the list as it was. */
    suspend fun refreshMine() {
        // Returns before documents() so that an application without a scout screen keeps an empty
        // list instead of throwing.
        if (spec == null) return

        // A response without myScouts empties the list. Only a failed request or decode keeps the
        // previous one.
        runCatching { graphql.execute(documents().mine) }.onSuccess { data ->
            _mine.value = data["myScouts"]?.let {
                ServerJson.decodeFromJsonElement<List<SavedScout>>(it)
            } ?: emptyList()
        }
    }

    /**
     * Let go of everything this operator held - on logout.
     */
    fun forget() {
        _mine.value = emptyList()
        // Anything held here is private to this operator, and the next
        // operator must not seed from it.
        workingCopies.clear()
    }

    /** Run a query and return one page of its rows. */
    suspend fun results(
        query: JsonObject,
        limit: Int,
        offset: Int,
        zone: String?,
    ): ScoutResults {
        val data = graphql.execute(
            document = documents().results,
            variables =
                buildJsonObject {
                    put("query", query)
                    put("limit", limit)
                    put("offset", offset)
                    // An empty zone is sent as JSON null, the same as no zone.
                    if (zone.isNullOrEmpty()) {
                        put("zone", JsonNull)
                    } else {
                        put("zone", zone)
                    }
                },
        )
        val result =
            data["scoutResults"]
                ?: error("The scout came back empty.")

        return ServerJson.decodeFromJsonElement<ScoutResults>(result)
    }

    /** The operator's saved query with this id, or null when it has gone. */
    suspend fun saved(pid: String): SavedScout? {
        val data = graphql.execute(
            document = documents().saved,
            variables = buildJsonObject { put("pid", pid) },
        )

        // Both an absent key and an explicit JSON null mean the query has gone.
        val result = data["savedScout"].takeIf { it != null && it !is JsonNull } ?: return null

        return ServerJson.decodeFromJsonElement<SavedScout?>(result)
    }

    /** Keep a query, and refresh the operator's list of them. */
    suspend fun save(pid: String?, name: String, definition: String): SavedScout {
        val data = graphql.execute(
            document = documents().save,
            variables = buildJsonObject {
                // A missing pid is sent as an explicit JSON null rather
                // than leaving the key out.
                if (pid == null) put("pid", JsonNull) else put("pid", pid)
                put("name", name)
                put("definition", definition)
            },
        )
        val result = data["saveScout"].takeIf { it != null && it !is JsonNull }
            ?: error("The scout was not kept.")

        val saved = ServerJson.decodeFromJsonElement<SavedScout>(result)

        // Runs only after the kept query has decoded. A failed reload is swallowed, so the save
        // still returns its result while mine may be stale.
        refreshMine()
        return saved
    }

    /** Throw a saved query away. */
    suspend fun delete(pid: String) {
        graphql.execute(
            document = documents().delete,
            variables = buildJsonObject { put("pid", pid) },
        )

        // Reached only if the delete request did not throw. Its response is not read.
        refreshMine()
    }
}
