package com.dratetor.gen2.ui.auth

/**
 * Starts lowercase with no subject and ends in a period, so it follows a subject.
 */
private const val CHANGES_SIGN_IN = "changes how your account signs in."

/** Renders one two-factor reason as readable text. */
fun describeReason(reason: TwoFactorReason): String = when (reason.source) {
    "TENANT" -> "Required by ${reason.name}"
    "ACCOUNT" -> "Required for this account"
    "GROUP" -> "Required for the ${reason.name} group"
    "AUTHENTICATOR" -> "An authenticator app is set up"
    else -> reason.name
}
