package com.dratetor.gen2.ui.auth

/**
 * False on Android, matching the functions below that store nothing.
 */
actual val rememberOffered: Boolean = false

// Android keeps no saved password here; these are no-ops.
actual suspend fun savedPassword(): SavedPassword? = null

actual fun offerToSavePassword(email: String, password: String) = Unit

actual fun forgetSavedPassword() = Unit
