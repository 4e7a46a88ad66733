/*
 * Tests the validation helpers in AccountChecks, which return null when the input passes and
 * otherwise the message to show. Each case pins a boundary or a fallback, so a changed limit or
 * changed wording fails here first.
 */
package com.dratetor.gen2.ui.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks the account forms run before anything is sent. */
@RunWith(RobolectricTestRunner::class)
class AccountChecksTest {

    @Test
    fun passwordsAreTenToSeventyTwoCharacters() {
        // Boundaries traced: 9 characters are refused, 10 and 72 pass, and 73 are too long. The
        // empty string gets its own message before any length rule applies.
        assertEquals("A password is required", AccountChecks.newPassword(""))
        assertEquals("Use at least 10 characters", AccountChecks.newPassword("x".repeat(9)))
        assertNull(AccountChecks.newPassword("x".repeat(10)))
        assertNull(AccountChecks.newPassword("x".repeat(72)))
        assertEquals("That password is too long", AccountChecks.newPassword("x".repeat(73)))
    }

    @Test
    fun tenantCodesAreShortAndPlain() {
        // Underscores and hyphens pass and a space does not. An empty code and one of 33
        // characters each get their own message.
        assertNull(AccountChecks.tenantCode("acme_01-x"))
        assertEquals("Only letters, digits, hyphens and underscores", AccountChecks.tenantCode("acme co"))
        assertEquals("That tenant code is too long", AccountChecks.tenantCode("a".repeat(33)))
        assertEquals("A tenant code is required", AccountChecks.tenantCode(""))
    }

    @Test
    fun signUpNeedsAnAddressANameACountryAndTheTerms() {
        // An address whose domain has no dot is refused, and one with a dotted domain passes.
        assertNotNull(AccountChecks.newEmail("ann@acme"))
        assertNull(AccountChecks.newEmail("ann@acme.example"))
        // One blank part and one empty part are refused. An empty first part with a surname
        // passes, so one filled part is enough.
        assertNotNull(AccountChecks.name(" ", ""))
        assertNull(AccountChecks.name("", "Smith"))
        assertEquals("A tenant name is required", AccountChecks.required("  ", "A tenant name is required"))
        assertEquals("Choose at least one country", AccountChecks.countries(3, 0))
        // Nothing offered, nothing to choose.
        assertNull(AccountChecks.countries(0, 0))
        // The second argument only picks the wording: "create" for a founder, "activate" for
        // everyone else.
        assertEquals("Agree to the Terms and Conditions to create your account", AccountChecks.agreed(false, founder = true))
        assertEquals("Agree to the Terms and Conditions to activate your account", AccountChecks.agreed(false, founder = false))
    }

    @Test
    fun typedCodesKeepEightDigits() {
        // Non-digits are dropped and only the first eight digits are kept: 1234567890 becomes
        // 12345678.
        assertEquals("12345678", AccountChecks.codeInput("12 34-56 78 90"))
    }
}
