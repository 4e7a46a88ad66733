/*
 * Sends the trimmed reply, then clears it, unsets the draft flag and calls onChanged; if send
 * throws, none of those three steps run.
 */
package com.dratetor.gen2.ui.messages

import androidx.compose.runtime.MutableState

internal suspend fun threadSubmit(
    messages: MessagesRepository,
    pid: String,
    onDraft: (Boolean) -> Unit,
    onChanged: () -> Unit,
    reply: MutableState<String>
) {
    messages.send(pid, reply.value.trim())
    reply.value = ""
    onDraft(false)
    onChanged()
}
