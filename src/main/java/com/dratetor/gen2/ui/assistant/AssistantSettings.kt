package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * The assistant's settings: its providers, their setups, whether keys are kept and the access level.
 */
@Serializable
data class AssistantSettings(
    val providers: List<AiProvider> = emptyList(),
    val setups: List<AiSetup> = emptyList(),
    val keysKept: Boolean = true,
    /** Access level; READ unless set otherwise. */
    val access: String = "READ",
)
