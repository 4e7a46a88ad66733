package com.dratetor.gen2.ui.messages

/**
 * closed is the thread's current state, not the one to set.
 */
internal suspend fun threadMove(
    messages: MessagesRepository,
    pid: String,
    closed: Boolean
) {
    // A closed thread re-opens; an open one closes.
    messages.setStatus(pid, if (closed) ConversationStatus.OPENED else ConversationStatus.CLOSED)
}
