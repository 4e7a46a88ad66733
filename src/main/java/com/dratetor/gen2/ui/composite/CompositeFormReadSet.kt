package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reads the rows of [node]'s set under the row [rowId] and stores them in the
 * tree, or records why they could not be read.
 */
internal suspend fun readSet(
    links: LinksSpec,
    controller: CompositeFormController,
    node: NodeSpec,
    rowId: String,
    parent: NodeSpec,
) {
    // Only ServerException is caught here; any other failure from the read propagates to the
    // caller.
    try {
        val array: List<JsonObject> =
            if (links.read != null && links.linkMember != null) {
                // Read the link rows that point at this row.
                val reply = controller.graphql.execute(
                    links.read,
                    buildJsonObject {
                        put(
                            "c0",
                            buildJsonObject {
                                // The tenant code is sent only when the link read requires it and
                                // the session has one. Otherwise the key is left out.
                                if (links.requiresTenantCode && controller.tenantCode != null) {
                                    put(
                                        "tenantCode",
                                        JsonPrimitive(controller.tenantCode),
                                    )
                                }
                                put(
                                    "linkedTo",
                                    buildJsonObject {
                                        put("field", JsonPrimitive(links.linkMember))
                                        put("pid", JsonPrimitive(rowId))
                                    },
                                )
                                // The cap bounds one read. A set larger than this is refused below
                                // rather than shown in part.
                                put("limit", JsonPrimitive(LINK_SET_CAP))
                            },
                        )
                    },
                )
                // A reply without "c0" or "rows" gives an empty list, not an error.
                val page = reply["c0"] as? JsonObject
                val rows = (page?.get("rows") as? JsonArray)?.map { it.jsonObject }
                    ?: emptyList()

                // Without a total the rows read are taken as the whole set.
                val total = (page?.get("totalRows") as? JsonPrimitive)?.intOrNull
                // For example, totalRows 1200 with the 1000 rows returned is refused, so a partial
                // set is never stored and then edited.
                if (total != null && total > rows.size) {
                    throw ServerException(
                        "${node.label}: $total links, more than this screen " +
                            "changes at once. Change them from the " +
                            "${node.entityLabel} screen.",
                        0,
                    )
                }
                rows
            } else {
                // Otherwise the relationship is read from the parent row itself.
                val reply = controller.graphql.execute(
                    links.rowsDocument ?: "",
                    buildJsonObject { put("pid", JsonPrimitive(rowId)) },
                )
                // A missing rowsField or relationship looks up the key "". Any result that is not
                // an array ends as the read error below.
                val rows = (reply[links.rowsField ?: ""] as? JsonObject)
                    ?.get(node.relationship ?: "")
                if (rows is JsonArray) rows.map { it.jsonObject }
                else throw ServerException("${node.label} could not be read.", 0)
            }

        // The result of a slower read for a row that has since been replaced is dropped.
        controller.state.update {
            // Only the row that still owns the set takes the result.
            if (controller.setOwner(parent, it) != rowId) it
            else it.copy(
                tree = it.tree.copy(
                    sets = it.tree.sets + (node.path to array),
                ),
            )
        }
    } catch (e: ServerException) {
        // A null message is stored as "" so the set still carries a recorded problem.
        controller.state.update {
            // Only the row that still owns the set takes the problem.
            if (controller.setOwner(parent, it) != rowId) it
            else it.copy(
                setProblems = it.setProblems + (node.path to (e.message ?: "")),
            )
        }
    }
}
