/*
 * Sends a GraphQL mutation that changes a user's email, then clears the pending edit and
 * increments a version counter.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.data.GraphQLClient

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun changeAccountEmail(
    client: GraphQLClient,
    rowId: String,
    address: String,
    newEmail: MutableState<String?>,
    version: MutableIntState,
) {
    val variables = buildJsonObject {
        put("pid", rowId)
        put("email", address)
    }

    /*language=graphql*/
    val query = """
        |mutation ChangeAccountEmail(${'$'}pid: ID!, ${'$'}email: String!) {
        |  changeAccountEmail(user: ${'$'}pid, email: ${'$'}email)
        |}
        """.trimMargin()

    // The state changes come after this awaited call, so if it throws, the pending email and the
    // version stay as they were.
    client.execute(query, variables)
    newEmail.value = null
    version.value++
}
