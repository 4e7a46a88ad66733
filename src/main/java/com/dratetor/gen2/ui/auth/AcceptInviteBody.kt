package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

// ── Request bodies ──────────────────────────────────────────────

/** Body for accepting an invite: {email, code, newPassword, termsVersion}. */
@Serializable
data class AcceptInviteBody(val email: String, val code: String, val newPassword: String, val termsVersion: String)
