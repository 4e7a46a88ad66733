package com.dratetor.gen2.ui.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Reads modification history from the server's audit records over GraphQL.
 *
 * The query shapes come from [HistorySpec]; without a spec every read yields an
 * empty result, never an error.
 */
class HistoryReader(private val graphql: GraphQLClient, val spec: HistorySpec?) {

    /**
     * Audit records whose [key] field equals [value], at most [limit] of them,
     * ordered newest first when [newestFirst] is set. Yields an empty list when
     * there is no spec or the response carries no rows.
     */
    suspend fun records(key: String, value: String, limit: Int, newestFirst: Boolean): List<AuditRecord> {
        val actual = spec ?: return emptyList()
        val where = buildJsonObject {
            put("filters", buildJsonArray {
                add(buildJsonObject {
                    put("field", key)
                    put("value", value)
                })
            })
            put("orderBy", buildJsonArray {
                // Without newestFirst the orderBy list stays empty, so no order is requested.
                if (newestFirst) add(buildJsonObject {
                    put("field", actual.byMoment)
                    put("direction", "DESC")
                })
            })
            put("limit", limit)
            // Always the first page; records past the limit are never read.
            put("offset", 0)
        }
        val page = graphql.execute(actual.document, buildJsonObject { put(actual.arg, where) })[actual.field] as? JsonObject
        // A missing or non-object field, or absent rows, yields an empty list rather than an
        // error.
        val rows = page?.get("rows") as? JsonArray ?: return emptyList()
        return rows.map { recordOf(it.jsonObject) }
    }

    /**
     * The saves of one aggregate: every row's records, read concurrently and
     * grouped by [groupSaves]. The second value tells whether any row's page hit
     * its read cap.
     */
    suspend fun saves(rows: List<HistoryRow>): Pair<List<AuditSave>, Boolean> = coroutineScope {
        val actual = spec ?: return@coroutineScope emptyList<AuditSave>() to false
        // One request per row. If any request fails, awaitAll throws and the scope cancels the
        // rest.
        val pages = rows.map { target ->
            async { records(actual.byRow, target.pid, 100, newestFirst = true) }
        }.awaitAll()
        // A page holding exactly 100 records equals the read limit, so more may exist; it counts
        // as capped even when none remain.
        groupSaves(pages) to pages.any { it.size >= 100 }
    }

    /** The records of the save [txn], limited to those of [entities]. */
    suspend fun details(txn: String, entities: List<String>): List<AuditRecord> {
        // The 500 cap applies before the entity filter, so the result may hold fewer records.
        val actual = spec ?: return emptyList()
        // Read by the shared transaction id.
        return records(actual.byTxn, txn, 500, newestFirst = false)
            .filter { it.entity in entities }
    }

    private fun recordOf(row: JsonObject): AuditRecord {
        val lines = (row["auditLines"] as? JsonArray).orEmpty().map { it.jsonObject }
        return AuditRecord(
            pid = row.text("pid"), tstamp = row.text("tstamp"), txn = row.text("txn"),
            action = row.text("action"), entity = row.text("entity"),
            refPid = row.text("refPid"), actor = row.text("actor"), actorKind = row.text("actorKind"),
            changes = lines.map { AuditChange(it.text("field"), it.textOrNull("oldValue"), it.textOrNull("newValue")) },
            // A blank via counts as none.
            via = row.textOrNull("via")?.takeIf { it.isNotBlank() },
        )
    }
}

/**
 * Missing, non-primitive or JSON null values become an empty string.
 */
private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

private fun JsonObject.textOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Gathers the records of several rows' pages into saves, one per transaction, newest first. A
 * record read through more than one row is counted once; a save takes its moment, actor and
 * route from its first record.
 */
internal fun groupSaves(pages: List<List<AuditRecord>>): List<AuditSave> =
    pages.flatten()
        .distinctBy { it.pid }
        .groupBy { it.txn }
        .map { (txn, own) ->
            val first = own.first()
            AuditSave(txn, first.tstamp, first.actor, first.actorKind, own, first.via)
        }
        // The moments are ISO text, so comparing them as strings orders them in time.
        .sortedByDescending { it.tstamp }
