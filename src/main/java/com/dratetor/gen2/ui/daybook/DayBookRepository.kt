package com.dratetor.gen2.ui.daybook

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Server access for the Day Book: its pages and the people its person filter
 * offers, both read through [GraphQLClient] and decoded with `ServerJson`.
 */
internal class DayBookRepository(private val graphql: GraphQLClient) {

    /**
     * One page of the Day Book for [period], decoded from the `dayBook` field
     * of the answer. A null [createdBy] is sent as JSON null.
     */
    suspend fun page(
        spec: DayBookSpec,
        tab: String?,
        period: Period,
        datedBy: DatedBy,
        createdBy: String?,
        limit: Int,
        offset: Int,
    ): DayBookPage {
        val body = buildJsonObject {
            put("screen", spec.name)
            put("tab", tab)
            put("from", period.from.toString())
            put("to", period.to.toString())
            put("datedBy", datedBy.name)
            if (createdBy == null) put("createdBy", JsonNull)
            else put("createdBy", createdBy)
            put("limit", limit)
            put("offset", offset)
        }
        val data = graphql.execute(spec.document, body)
        // A missing `dayBook` field is an error, not an empty page, so callers never see a blank
        // page.
        val field = data["dayBook"] ?: throw IllegalStateException("The Day Book came back empty.")
        return ServerJson.decodeFromJsonElement(field)
    }

    /**
     * Every person the person filter can offer, sorted by name. It is empty
     * for a spec with no people query or field.
     *
     * A failed request is swallowed here and yields an empty list; a failing
     * [page] still throws.
     */
    suspend fun people(spec: DayBookSpec): List<DayBookPerson> {
        // Both the query and the field name are needed; either being null means the filter has no
        // people to offer.
        val document = spec.people ?: return emptyList()
        val field = spec.peopleField ?: return emptyList()
        // Any exception from the request becomes an empty list instead of reaching the caller.
        val data = runCatching {
            graphql.execute(document, buildJsonObject {
                putJsonObject("request") {
                    // Only the first PEOPLE (500) are asked for; with 600 people on the server,
                    // 100 are never offered.
                    put("limit", PEOPLE)
                }
            })
        }.getOrNull() ?: return emptyList()
        // An absent or non-object field yields an empty list rather than throwing.
        val result = data[field] as? JsonObject ?: return emptyList()
        val rows = result["rows"]?.jsonArray ?: return emptyList()
        // Rows without a `pid` are dropped; a missing name falls back to the pid. Sorting ignores
        // case.
        return rows.mapNotNull { element ->
            val row = element.jsonObject
            val pid = row["pid"]?.jsonPrimitive?.content ?: return@mapNotNull null
            DayBookPerson(pid = pid, name = row[spec.person]?.jsonPrimitive?.content ?: pid)
        }.sortedBy { it.name.lowercase() }
    }

    private companion object {
        /** How many people the person filter asks the server for. */
        const val PEOPLE = 500
    }
}
