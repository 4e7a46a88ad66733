package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * An AI provider the assistant can be pointed at, as read via kotlinx.serialization.
 * Every field has a default, so a payload may omit any of them.
 */
@Serializable
data class AiProvider(
    /** Stable id of the provider. */
    val id: String = "",
    val name: String = "",

    /** Wire protocol of the endpoint; defaults to "OPENAI". */
    val protocol: String = "OPENAI",

    /** Whether the protocol has been chosen. */
    val protocolChosen: Boolean = false,

    /** Whether the endpoint URL is given. */
    val urlGiven: Boolean = false,

    /** Hint shown in place of a URL, or null when there is none. */
    val urlHint: String? = null,

    /** Whether this endpoint needs a key at all. */
    val keyRequired: Boolean = true,

    /** Help text guiding the driver to the key page. */
    val keyHelp: String = "",

    /** Known model ids. */
    val models: List<String> = emptyList(),

    /** Whether the provider lists its models. */
    val listsModels: Boolean = true,

    /** Optional note about this entry, or null when there is none. */
    val note: String? = null,
)
