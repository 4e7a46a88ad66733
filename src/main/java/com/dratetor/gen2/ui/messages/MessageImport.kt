package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/**
 * Where a file was imported: `{ kind, name, label }`.
 */
@Serializable
data class MessageImport(
    val kind: String,
    val name: String,
    val label: String,
)
