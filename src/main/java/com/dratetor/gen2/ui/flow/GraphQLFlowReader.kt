/*
 * Fetches single rows and linked child rows for a FlowStation through GraphQLClient, and turns
 * server failures into null results. row sends one variable, named by the station's idArg, and
 * reads the station's rowField. linked builds one paged request per parent and runs them all at
 * once inside a coroutine scope, then merges the pages into one LinkedRows. Both methods catch
 * only ServerException, so other exceptions reach the caller.
 */
package com.dratetor.gen2.ui.flow

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Resolves a station against the server's GraphQL.
 *
 * `linked` fans out one query per parent, at most `limit` parents. The "more" count is summed
 * across those parents' pages.
 */
class GraphQLFlowReader(
    private val graphql: GraphQLClient,
    private val limit: Int,
    private val tenantCode: String?,
) : FlowReader {

    /**
     * Gives null both on a server error and when rowField is missing or is not an object.
     */
    override suspend fun row(station: FlowStation, id: String): JsonObject? =
        try {
            graphql
                .execute(
                    document = station.row,
                    variables = buildJsonObject { put(station.idArg, id) },
                )
                .get(station.rowField) as? JsonObject
        } catch (cause: ServerException) {
            null
        }

    override suspend fun linked(station: FlowStation, parents: List<JsonObject>): LinkedRows? {
        // Returns null before any request when the station lacks a linked query, a result field or
        // a link member, or when it needs a tenant code this reader lacks.
        val document = station.linked ?: return null
        val field = station.linkedField ?: return null
        val member = station.linkMember ?: return null
        if (station.requiresTenantCode && tenantCode.isNullOrEmpty()) return null
        return try {
            coroutineScope {
                // The same limit caps the parents queried and sets each parent's page size, and
                // parents past the cap are not counted in more; with limit 0 no query runs and the
                // result is empty rows with more 0.
                val pages =
                    parents
                        .take(limit)
                        .map { parent ->
                            async {
                                val request =
                                    buildJsonObject {
                                        put(
                                            "linkedTo",
                                            buildJsonObject {
                                                put("field", member)
                                                put("pid", idOf(parent))
                                            },
                                        )
                                        put("limit", limit)
                                        // The offset is always 0, so only the first page of each
                                        // parent's links is read.
                                        put("offset", 0)
                                        if (station.requiresTenantCode) {
                                            // The guard above ensures the tenant code is non-empty
                                            // whenever it is sent.
                                            put("tenantCode", tenantCode)
                                        }
                                    }
                                graphql
                                    .execute(
                                        document = document,
                                        variables = buildJsonObject { put("request", request) },
                                    )
                                    .get(field) as? JsonObject
                            }
                        }
                        .awaitAll()

                // One missing or non-object page drops every page, and a ServerException from any
                // child cancels the rest and is caught below.
                if (pages.any { it == null }) return@coroutineScope null

                val rows =
                    pages
                        .flatMap { page ->
                            (page?.get("rows") as? JsonArray).orEmpty().map { it.jsonObject }
                        }
                // Example: totalRows 25 with 10 rows fetched adds 15; a missing or non-integer
                // totalRows counts as fully fetched, and maxOf stops a smaller total from
                // subtracting.
                val more =
                    pages.sumOf { page ->
                        val fetched = (page?.get("rows") as? JsonArray)?.size ?: 0
                        val total =
                            (page?.get("totalRows") as? JsonPrimitive)?.intOrNull ?: fetched
                        maxOf(0, total - fetched)
                    }

                LinkedRows(rows = rows, more = more)
            }
        } catch (cause: ServerException) {
            null
        }
    }
}
