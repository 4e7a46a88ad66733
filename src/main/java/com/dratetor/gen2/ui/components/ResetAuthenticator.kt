/*
 * Sends a GraphQL mutation that resets a user's authenticator, then increments a version counter
 * held in Compose state.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableIntState

import com.dratetor.gen2.ui.data.GraphQLClient

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun resetAuthenticator(client: GraphQLClient, rowId: String, version: MutableIntState) {

    val variables = buildJsonObject {
        put("pid", rowId)
    }

    /*language=graphql*/
    val query = """
        |mutation ResetAuthenticator(${'$'}pid: ID!) {
        |  resetAuthenticator(user: ${'$'}pid)
        |}
        """.trimMargin()

    // The increment runs only if execute returns without throwing.
    client.execute(query, variables)
    version.value++
}
