package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import com.dratetor.gen2.ui.platform.addressBar

/** The account navigator for this composition, listening for route changes until the
 *  composition leaves. */
@Composable
fun rememberAccountNavigator(): AccountNavigator {
    val navigator = remember { AccountNavigator(addressBar()) }
    // Keyed on the navigator, so one listener runs for its lifetime and is stopped on dispose.
    DisposableEffect(navigator) {
        val stop = navigator.listen()
        onDispose { stop() }
    }
    return navigator
}
