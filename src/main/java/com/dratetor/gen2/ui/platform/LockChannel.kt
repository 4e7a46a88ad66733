package com.dratetor.gen2.ui.platform

/**
 * The app lock's state as a side channel: every change is announced, and
 * listeners hear the changes announced elsewhere. The announcement itself
 * holds nothing secret.
 */
interface LockChannel {
    /**
     * Tells listeners elsewhere that the lock state changed.
     */
    fun announce(locked: Boolean)

    /**
     * The returned lambda detaches [listener].
     */
    fun onChange(listener: (locked: Boolean) -> Unit): () -> Unit
}
