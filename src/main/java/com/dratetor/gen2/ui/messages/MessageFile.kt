package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/**
 * One file attached to a message. `importedInto` is set once the file
 * has been imported.
 */
@Serializable
data class MessageFile(
    val pid: String,
    val name: String,
    val size: Double = 0.0,
    val expiresAt: String? = null,
    val available: Boolean = true,
    val importedInto: MessageImport? = null,
)
