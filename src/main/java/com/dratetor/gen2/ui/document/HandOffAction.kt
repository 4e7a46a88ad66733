package com.dratetor.gen2.ui.document

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.common.Notices
import java.util.concurrent.CancellationException

/**
 * Runs one toolbar hand-off of the open PDF (Download, Print, Share …) and owns
 * the shape every such action shares.
 *
 * So every action:
 *  - shows the message its work returns, if any;
 *  - shows the failure's message (or a generic one) when it throws;
 *  - lets cancellation through, and releases [busy] either way.
 *
 * The specific action travels as a `work` lambda that returns a message to show
 * (or `null` for none).
 */
internal class HandOffAction(
    private val work: suspend () -> String?,
    private val notices: Notices,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            work()?.let { notices.show(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // A refused hand-off must say so and never take the screen with it.
            val reason = failure.message?.takeIf { it.isNotBlank() }
            // A null or blank message falls back to the generic text.
            notices.show(reason ?: "That could not be done.")
        } finally {
            // Runs on success, failure and cancellation, so busy is always released.
            busy.value = false
        }
    }
}
