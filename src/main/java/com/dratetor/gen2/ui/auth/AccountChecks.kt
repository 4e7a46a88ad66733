package com.dratetor.gen2.ui.auth

import kotlin.text.Regex

/**
 * Pure check functions for the account forms. Each returns an error message, or null when
 * the value is acceptable.
 */
object AccountChecks {
    const val PASSWORD_MIN = 10
    const val PASSWORD_MAX = 72

    const val TENANT_CODE_MAX = 32

    private val emailShape = Regex(".+@.+\\..+")
    private val tenantCodeShape = Regex("^[A-Za-z0-9_-]+$")

    /** Blank-field check: null when the value is present. */
    fun required(value: String, message: String): String? =
        if (value.isBlank()) message else null

    /** Email entry for a new account: required, and an `x@domain.tld` shape. */
    fun newEmail(value: String): String? = when {
        // Only an empty value counts as missing here; whitespace-only input falls through to the
        // shape check.
        value.isEmpty() -> "An email address is required"
        !emailShape.containsMatchIn(value) -> "That does not look like an email address"
        else -> null
    }

    /** New-password check: 10..72 characters. */
    fun newPassword(value: String): String? = when {
        value.isEmpty() -> "A password is required"
        // Lengths count UTF-16 chars: 9 fails, 10 and 72 pass, 73 fails.
        value.length < PASSWORD_MIN -> "Use at least $PASSWORD_MIN characters"
        value.length > PASSWORD_MAX -> "That password is too long"
        else -> null
    }

    /** At least one of first name / last name must be given. */
    fun name(first: String, last: String): String? =
        if (first.isBlank() && last.isBlank()) "Give your first name or last name" else null

    /** Tenant-code check: required, letters/digits/hyphens/underscores only, at most
     *  [TENANT_CODE_MAX] characters. */
    fun tenantCode(value: String): String? = when {
        value.isEmpty() -> "A tenant code is required"
        // Shape is checked before length, so a 40-character code with a space gets the character
        // message. matches() needs the whole value to fit the pattern.
        !tenantCodeShape.matches(value) -> "Only letters, digits, hyphens and underscores"
        value.length > TENANT_CODE_MAX -> "That tenant code is too long"
        else -> null
    }

    /** Country-selection check: at least one country must be chosen when any are offered.
     *  Offering zero countries passes: nothing to pick. */
    fun countries(offered: Int, chosen: Int): String? =
        if (offered > 0 && chosen == 0) "Choose at least one country" else null

    /** Terms and Conditions gate; the message depends on whether the account is being created
     *  by a founder or activated. */
    fun agreed(agreed: Boolean, founder: Boolean): String? =
        if (agreed) null
        else if (founder) "Agree to the Terms and Conditions to create your account"
        else "Agree to the Terms and Conditions to activate your account"

    /** Keep only digits and cap at 8 — the typed form of the code. */
    fun codeInput(typed: String): String = typed.filter { it.isDigit() }.take(8)
}
