/*
 * Starts a conversation from the form state, passes the new pid to onSent, and shows any failure
 * in failure; sending is reset however it ends.
 */
package com.dratetor.gen2.ui.messages

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException
import java.util.concurrent.CancellationException

internal suspend fun colleaguesSubmit(
    onSent: (String) -> Unit,
    messages: MessagesRepository,
    to: MutableState<List<MessageContact>>,
    subject: MutableState<String>,
    body: MutableState<String>,
    failure: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        // A blank subject goes as null, and the body is trimmed.
        val pid = messages.startConversation(
            to = to.value.map { it.pid },
            subject = subject.value.trim().ifEmpty { null },
            body = body.value.trim()
        )
        onSent(pid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failure.value = (e as? ServerException)?.message
            ?: "The conversation could not be started."
    } finally {
        sending.value = false
    }
}
