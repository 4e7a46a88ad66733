/*
 * Sends a GraphQL mutation that turns a two-factor requirement on or off for a target and pid,
 * then calls onChanged.
 */
package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.data.GraphQLClient

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun setTwoFactorRequired(
    client: GraphQLClient,
    target: String,
    pid: String,
    next: Boolean,
    onChanged: () -> Unit,
) {
    // The query declares the target variable as TwoFactorTarget, so the string must be one of that
    // type's values.
    val variables = buildJsonObject {
        put("target", target)
        put("pid", pid)
        put("required", next)
    }

    /*language=graphql*/
    val query = """
        |mutation SetTwoFactorRequired(${'$'}target: TwoFactorTarget!, ${'$'}pid: ID!, ${'$'}required: Boolean!) {
        |  setTwoFactorRequired(target: ${'$'}target, pid: ${'$'}pid, required: ${'$'}required)
        |}
        """.trimMargin()

    client.execute(query, variables)
    onChanged()
}
