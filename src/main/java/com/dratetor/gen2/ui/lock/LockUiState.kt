/*
 * Holds the lock screen's form state, with defaults for a fresh screen.
 */
package com.dratetor.gen2.ui.lock

data class LockUiState(
    val password: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val ended: String? = null,
    val leaving: Boolean = false,
)
