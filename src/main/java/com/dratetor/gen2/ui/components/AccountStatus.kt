package com.dratetor.gen2.ui.components

/**
 * Account state for a user: whether two-factor is required and why, whether an
 * account is required, whether an authenticator is set up, whether an invite is
 * pending, and the email on file.
 */
data class AccountStatus(
    val required: Boolean,
    val reasons: List<TwoFactorReason>,
    val accountRequired: Boolean,
    val authenticator: Boolean,
    val invitePending: Boolean,
    val email: String,
)
