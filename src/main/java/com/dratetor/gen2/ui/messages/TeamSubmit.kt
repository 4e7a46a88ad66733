package com.dratetor.gen2.ui.messages

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException
import java.util.concurrent.CancellationException

/**
 * Sends through [report] (subject, body, screen, error), which answers the new conversation's pid.
 */
internal suspend fun teamSubmit(
    onSent: (String) -> Unit,
    report: suspend (String?, String, String?, String?) -> String,
    screen: String,
    errors: String,
    subject: MutableState<String>,
    body: MutableState<String>,
    attach: MutableState<Boolean>,
    failure: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    // Cancellation is rethrown, not reported, so leaving the screen mid-send shows no error.
    try {
        val pid = report(
            subject.value.trim().ifEmpty { null },
            body.value.trim(),
            // The screen and the errors go along only when attaching is on.
            screen.takeIf { attach.value },
            errors.takeIf { attach.value }
        )
        onSent(pid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A server message is shown as it stands; other exceptions fall back to the generic text.
        failure.value = (e as? ServerException)?.message
            ?: "The message could not be sent."
    } finally {
        // Clears the flag on every exit path.
        sending.value = false
    }
}
