package com.dratetor.gen2.ui.common

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The app's shared one-line feedback — a rejected input, an unknown command, a monitoring
 * state. Providing one instance lets any composable `show()` a message; a [Host] mounted
 * where the bar should appear displays them.
 *
 * `show()` uses a channel, so it is safe to call from event handlers and `LaunchedEffect`s
 * alike, and repeated invocations queue rather than stomp the message already on screen.
 */
internal class Notices {
    /**
     * BUFFERED holds a bounded number of pending messages; once it is full, trySend fails and the
     * message is dropped rather than suspending the caller.
     */
    private val queue = Channel<String>(Channel.BUFFERED)

    fun show(message: String) {
        queue.trySend(message)
    }

    @Composable
    fun Host(modifier: Modifier = Modifier) {
        val state = remember { SnackbarHostState() }
        // Keyed on this instance. Collection stops when the Host leaves composition, and unread
        // messages wait in the channel for the next Host.
        LaunchedEffect(this) {
            queue.receiveAsFlow().collect { message ->
                state.showSnackbar(message, duration = SnackbarDuration.Short)
            }
        }
        SnackbarHost(state, modifier)
    }
}
