package com.dratetor.gen2.ui.shell

/**
 * What the account menu in the app bar runs. [onFeedback] is null when the session may not send
 * feedback, and [updateVersion] is null while no downloadable update is known.
 */
class AccountActions(
    val onMessages: () -> Unit,
    val onFeedback: (() -> Unit)?,
    val onSecurity: () -> Unit,
    val onConnectedApps: () -> Unit,
    val updateVersion: String?,
    val onUpdate: () -> Unit,
    val onLock: () -> Unit,
    val onSignOut: () -> Unit,
)
