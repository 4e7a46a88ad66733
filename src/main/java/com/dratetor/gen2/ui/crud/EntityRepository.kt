/*
 * Wraps a GraphQL client so that every record family is read and written through the same few
 * calls. Each call is steered by an EntitySpec or PickerSpec that names the response fields and,
 * for writes, the documents. Each method builds a variables object, passes it with a document to
 * graphql.execute, then picks its result out of the returned data by a field name from the spec. A
 * missing or mistyped response field becomes an empty page, an empty list or null. A spec without
 * a search field or write document raises ServerException before any request is sent. link reuses
 * save, so it depends on the parent having an upsert document.
 */
package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Generic access to all Gen2 record families.
 *
 * There is one method set for all families. Callers still choose the
 * concrete GraphQL document.
 */
class EntityRepository(private val graphql: GraphQLClient) {

    suspend fun search(
        spec: EntitySpec,
        document: String,
        request: JsonObject,
    ): Page {
        // A spec without searchField cannot be searched, so this fails before anything is sent.
        val responseField = spec.searchField
            ?: throw ServerException("${spec.label} has no search.", 0)
        val variables = buildJsonObject {
            // The request object goes under the spec's own argument name, falling back to
            // "request" when searchArg is null.
            put(spec.searchArg ?: "request", request)
        }
        val data = graphql.execute(document, variables)
        // An absent or non-object field yields an empty page with a total of zero rather than an
        // error.
        val page = data[responseField] as? JsonObject ?: return Page(emptyList(), 0)

        return Page(
            rows = (page["rows"] as? JsonArray)?.map { it.jsonObject } ?: emptyList(),
            totalRows = page["totalRows"]?.intOrZero() ?: 0,
        )
    }

    suspend fun all(
        spec: EntitySpec,
        document: String,
        tenantCode: String?,
    ): List<JsonObject> {
        val variables = buildJsonObject {
            // tenantCode is sent only when the spec asks for it and the caller has one; otherwise
            // the variables object is empty.
            if (spec.listNeedsTenantCode && tenantCode != null) {
                put("tenantCode", tenantCode)
            }
        }
        val data = graphql.execute(document, variables)

        // A missing or non-array list field gives an empty list. Each element is converted with
        // jsonObject, which throws if an element is not an object.
        return (data[spec.listField] as? JsonArray)?.map { it.jsonObject }
            .orEmpty()
    }

    suspend fun related(
        parent: EntitySpec,
        relationship: RelationshipSpec,
        pid: String,
    ): List<JsonObject> {
        // A relationship without a rows document has nothing to load, so no request is made.
        val document = relationship.rowsDocument ?: return emptyList()
        val variables = buildJsonObject { put("pid", pid) }
        val data = graphql.execute(document, variables)
        // Child rows are read from inside the parent row under the relationship's name, for
        // example data[singleField]["members"] for a relationship named members.
        val row = data[parent.singleField] as? JsonObject ?: return emptyList()

        return (row[relationship.name] as? JsonArray)?.map { it.jsonObject }
            .orEmpty()
    }

    suspend fun get(spec: EntitySpec, pid: String): JsonObject? {
        val variables = buildJsonObject { put("pid", pid) }
        val data = graphql.execute(spec.documents.get, variables)

        // Null when the server returns no object for the pid.
        return data[spec.singleField] as? JsonObject
    }

    @Throws(ServerException::class)
    suspend fun save(spec: EntitySpec, input: JsonObject): JsonObject {
        val document = spec.documents.upsert
            ?: throw ServerException("${spec.label} cannot be changed.", 0)
        val variables = buildJsonObject { put("input", input) }
        val data = graphql.execute(document, variables)

        // Unlike get, a missing row here is treated as an error.
        return data[spec.upsertField] as? JsonObject
            ?: throw ServerException("The server did not answer with the row.", 0)
    }

    @Throws(ServerException::class)
    suspend fun delete(spec: EntitySpec, pid: String) {
        val document = spec.documents.delete
            ?: throw ServerException("${spec.label} cannot be deleted.", 0)
        val variables = buildJsonObject { put("pid", pid) }
        // The response is ignored, so only failures raised by execute reach the caller.
        graphql.execute(document, variables)
    }

    /**
     * Pickers with a search argument are searched on the server; the others
     * load the full list and are filtered by display label here.
     */
    suspend fun options(
        picker: PickerSpec,
        term: String,
        limit: Int,
        tenantCode: String?,
    ): List<JsonObject> {
        val trimmed = term.trim()
        if (picker.searchArg != null) {
            val request = buildJsonObject {
                // A blank term is left out, so the server search is limited by count only.
                if (trimmed.isNotEmpty()) {
                    put("searchTerm", trimmed)
                }
                put("limit", limit)
            }
            val variables = buildJsonObject { put(picker.searchArg, request) }
            val data = graphql.execute(picker.options, variables)
            val page = data[picker.optionsField] as? JsonObject

            return (page?.get("rows") as? JsonArray)?.map { it.jsonObject }
                .orEmpty()
        }

        val variables = buildJsonObject {
            if (picker.listNeedsTenantCode && tenantCode != null) {
                put("tenantCode", tenantCode)
            }
        }
        val data = graphql.execute(picker.options, variables)
        val all = (data[picker.optionsField] as? JsonArray)?.map { it.jsonObject }
            .orEmpty()

        // With the term "ab", a row whose label contains "AB" passes. The filtered list is then
        // cut to limit, so a limit of 0 gives an empty list.
        return all.filter {
            trimmed.isEmpty() || it.rowLabel(picker.displayFields).contains(trimmed, ignoreCase = true)
        }.take(limit)
    }

    suspend fun lookup(picker: PickerSpec, pid: String): JsonObject? {
        val variables = buildJsonObject { put("pid", pid) }
        val data = graphql.execute(picker.lookup, variables)

        return data[picker.lookupField] as? JsonObject
    }

    /** Links the row pid to the parent by saving the parent with the relationship entry. */
    @Throws(ServerException::class)
    suspend fun link(
        parent: EntitySpec,
        parentPid: String,
        relationship: RelationshipSpec,
        pid: String,
    ) {
        val variables = buildJsonObject {
            put("pid", parentPid)
            // The parent input holds only its pid and a one-entry array for this relationship, for
            // example {"pid": parentPid, "members": [{"pid": pid}]}.
            putJsonArray(relationship.name) {
                add(buildJsonObject { put("pid", pid) })
            }
        }

        // This goes through save, so a parent without an upsert document throws the "cannot be
        // changed" error.
        save(parent, variables)
    }
}
