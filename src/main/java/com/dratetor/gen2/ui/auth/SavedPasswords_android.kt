package com.dratetor.gen2.ui.auth

/**
 * False on Android, matching the functions below that store nothing.
 */
val rememberOffered: Boolean = false

// Android keeps no saved password here; these are no-ops.
suspend fun savedPassword(): SavedPassword? = null

fun offerToSavePassword(email: String, password: String) = Unit

fun forgetSavedPassword() = Unit
