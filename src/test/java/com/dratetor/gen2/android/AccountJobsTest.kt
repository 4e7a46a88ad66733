/*
 * Runs the signed-out account flows and the signed-in security dialogs through MainActivity under
 * Robolectric, against the server that `standIn` exposes in the same process. The rule chain
 * starts `standIn` first. The compose rule then applies `LaunchRule`, which reads the test's
 * `StartWith`, may seed `downloads`, and launches the activity. Each test drives the UI with
 * helpers that wait for a node before acting on it. `mailedCode` reads codes from the server's
 * outbox, and the tests then check the server's store and sessions. They take a lock on that
 * shared state, because the server's threads write it at the same time.
 */
package com.dratetor.gen2.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** How a test starts MainActivity: with a launch [link] (a fragment such as `#/confirm-email?account=u2`),
 *  and with the stand-in's `downloads/latest.json` asking for at least [minimum]. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class StartWith(val link: String = "", val minimum: String = "")

/** Starts MainActivity per test, after the stand-in is up, with what the test's [StartWith] asks for. */
class LaunchRule(private val standIn: StandInRule) : TestRule {
    /**
     * Assigned inside `evaluate` just before the test body runs, and read by
     * `launchedComposeRule`'s activity provider. Reading it before `apply` has run throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The annotation is looked up again for each test, so every test gets its own intent and its
     * own launch.
     */
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // This is null when the test has no `StartWith`, and then the activity starts with a
            // bare intent.
            val start = description.getAnnotation(StartWith::class.java)
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            // The fragment is appended to the server's url as plain text, so the intent's data is
            // that url followed by, say, `#/confirm-email?account=u2`.
            start?.link?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(standIn.server.url + it) }
            // This is written to the store before `launch`, so the activity's first read of
            // `downloads` already sees the raised minimum.
            start?.minimum?.takeIf { it.isNotEmpty() }?.let { minimum ->
                standIn.server.store.downloads = JsonObject(mapOf("minimum" to JsonPrimitive(minimum), "latest" to JsonObject(emptyMap())))
            }
            // The launch comes after the store setup above. Reversing the two would let the
            // activity read the old `downloads`.
            scenario = ActivityScenario.launch(intent)
            // The `finally` closes the activity even when the test fails, so no scenario leaks
            // into the next test.
            try { base.evaluate() } finally { scenario.close() }
        }
    }
}

/**
 * A compose rule over MainActivity as [launch] starts it. The v2 rule queues the effects' coroutines
 * on the test's main thread: the v1 rule's unconfined dispatcher resumes them on the HTTP client's
 * threads, where a state written as a response lands is now and then never recomposed.
 */
fun launchedComposeRule(launch: LaunchRule) = androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule(launch) { rule ->
    var activity: MainActivity? = null
    // `onActivity` runs its block on the main thread and returns only after it finishes, so
    // `activity` is set by the next line.
    rule.scenario.onActivity { activity = it }
    // This throws a `NullPointerException` if the scenario produced no activity.
    activity!!
}

/** The text field labelled [label] (a required one shows "label *"), scrolled into view. */
fun AndroidComposeTestRule<*, *>.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()

/** Clicks the first clickable node showing [text], scrolled into view. */
fun AndroidComposeTestRule<*, *>.press(text: String) {
    // `onFirst` fails at once when nothing matches, so the text must be on screen before the query
    // below runs.
    waitFor(text)
    // Several clickable nodes can show the same text, and the first one in tree order is the one
    // clicked.
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()
}

/** Opens the app bar's account menu of the signed-in [user]. */
fun AndroidComposeTestRule<*, *>.accountMenu(user: String) {
    // This polls for up to 30 seconds for a node whose content description contains `user` in any
    // case. If none appears, `waitUntil` throws a timeout.
    waitUntil(30_000) { onAllNodes(hasContentDescription(user, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(user, substring = true, ignoreCase = true).onFirst().performClick()
}

/** The code of the newest mail the stand-in "sent" to [to], waiting for it to arrive. */
fun AndroidComposeTestRule<*, *>.mailedCode(standIn: StandInRule, to: String, after: Int = 0): String {
    // `drop(after)` skips the mails that were already in the outbox, so an older mail to the same
    // address does not end the wait. With `after = 3`, for example, only the fourth mail onward
    // counts. The lock is needed because the server appends to the outbox from its own threads.
    waitUntil(30_000) { synchronized(standIn.server.outbox) { standIn.server.outbox.drop(after).any { it.to == to } } }
    // Once the wait succeeds, the newest mail to `to` is one of those past `after`, so its code is
    // the fresh one.
    return synchronized(standIn.server.outbox) { standIn.server.outbox.last { it.to == to }.code }
}

/** The account jobs of the signed-out app (issue 4), through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The construction order matters: `launch` needs `standIn`, and `compose` needs `launch`.
     */
    private val standIn = StandInRule()
    private val launch = LaunchRule(standIn)
    private val compose = launchedComposeRule(launch)

    /**
     * `standIn` is the outer rule, so the server is up before the compose rule starts
     * `LaunchRule`, and it comes down only after the activity is closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter rather than a stored value, so each use reads `standIn.server` at that moment.
     */
    private val store get() = standIn.server.store

    /** The tenant the signed-in session of [email] is fixed to. */
    private fun signedInTenant(email: String): String? = synchronized(store) {
        // If no user has this email, `user` is null and the lookup below finds nothing to match.
        val user = store.findBy("AppUser", "email", email)
        // Takes the first authenticated session of that user, then turns its `tenantPid` into the
        // tenant's `code`. The result is null when there is no such session or no such tenant.
        standIn.server.sessions.values.firstOrNull { it.authenticated && it.userPid == user?.get("pid")?.jsonPrimitive?.content }
            ?.let { store.get(it.tenantPid)?.get("code")?.jsonPrimitive?.content }
    }

    @Test
    fun signInWithTwoTenantsAsksWhichAndFixesTheSessionToIt() {
        compose.signIn("admin@acme.test", "admin-pass-1")
        // This account belongs to two tenants, so sign-in stops at a tenant picker before the
        // shell appears.
        compose.waitFor("Your session will be fixed to the tenant you choose.")
        compose.press("Acme Ltd")
        compose.waitFor("TICKTALK")
        // The UI alone would not show which tenant was chosen, so the server's session is checked
        // directly.
        assertEquals("ACME", signedInTenant("admin@acme.test"))
    }

    @Test
    fun twoFactorSignInTakesTheMailedCode() {
        compose.signIn("tom@acme.test", "tom-pass-1")
        compose.waitFor("Enter your code")
        // If the server already mailed a code during sign-in, that mail is used. Otherwise the
        // test asks for one by email.
        if (standIn.server.outbox.none { it.to == "tom@acme.test" }) compose.press("Email me a code instead")
        val code = compose.mailedCode(standIn, "tom@acme.test")
        compose.field("Code from your email").performTextInput(code)
        compose.press("Sign in")
        compose.waitFor("TICKTALK")
    }

    @Test
    fun signUpSolvesTheChallengeThenTheMailedCodeVerifiesAndSignsIn() {
        compose.press("Create one")
        compose.waitFor("Create your account")
        compose.field("First name").performTextInput("Ola")
        compose.field("Last name").performTextInput("Nordmann")
        compose.field("Email address").performTextInput("ola@gamma.test")
        compose.field("Password").performTextInput("ola-pass-123")
        compose.field("Tenant name").performTextInput("Gamma Works")
        compose.field("Tenant code").performTextInput("GAMMA")
        compose.field("Countries you operate in").performTextInput("Portugal")
        // The row in the list, not the search field that shows the same text.
        compose.onAllNodes(hasText("Portugal") and !hasSetTextAction()).onFirst().performClick()
        // The checkbox is found by its content description, because the sentence beside it is a
        // separate node that carries a link.
        compose.onNode(hasContentDescription("I agree to the Terms and Conditions")).performScrollTo().performClick()
        compose.press("Create account")
        compose.waitFor("Check your email", millis = 30_000)
        val code = compose.mailedCode(standIn, "ola@gamma.test")
        compose.field("Verification code").performTextInput(code)
        compose.press("Confirm email")
        // Sign-in comes back with the address filled in (and the sign-in form keeps what it had).
        compose.waitFor("Forgotten your password?")
        // The test replaces the text instead of typing, because the sign-in form keeps its earlier
        // password and typing would append to it.
        compose.field("Password").performTextReplacement("ola-pass-123")
        compose.onAllNodes(hasText("Sign in") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitFor("TICKTALK")
        // The new account signs in fixed to the tenant it created, whose code was typed above.
        assertEquals("GAMMA", signedInTenant("ola@gamma.test"))
    }

    @Test
    fun anUnconfirmedAccountIsSentToVerifyAndTheCodeActivatesIt() {
        compose.signIn("nia@acme.test", "nia-pass-1")
        // The account has not confirmed its email, so signing in leads to the verification screen
        // instead of the shell.
        compose.waitFor("Check your email")
        val code = compose.mailedCode(standIn, "nia@acme.test")
        compose.field("Verification code").performTextInput(code)
        compose.press("Confirm email")
        compose.waitFor("Forgotten your password?")
        // The text is replaced for the same reason as in the sign-up test: the form keeps what it
        // already had.
        compose.field("Password").performTextReplacement("nia-pass-1")
        compose.onAllNodes(hasText("Sign in") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitFor("TICKTALK")
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        compose.press("Forgotten your password?")
        compose.waitFor("Send reset code")
        compose.field("Email address").performTextInput("maria@acme.test")
        compose.press("Send reset code")
        compose.waitFor("Choose a new password")
        val code = compose.mailedCode(standIn, "maria@acme.test")
        compose.field("Reset code").performTextInput(code)
        compose.field("New password").performTextInput("maria-pass-new")
        compose.press("Change password")
        compose.waitFor("Forgotten your password?")
        compose.signIn("maria@acme.test", "maria-pass-new")
        compose.waitFor("TICKTALK")
    }

    @Test
    fun anInviteIsAcceptedWithItsCodeAndANewPassword() {
        // The outbox size is counted before the invite is sent, so the wait below only accepts the
        // invite mail.
        val sent = standIn.server.outbox.size
        // The invite is issued on the server itself, with the store locked. The `!!` fails the
        // test if this user is not in the store.
        synchronized(store) { standIn.server.auth.invite(store.findBy("AppUser", "email", "nia@acme.test")!!) }
        compose.press("Been invited? Set your password")
        compose.waitFor("Activate your account")
        compose.field("Email address").performTextInput("nia@acme.test")
        compose.field("Invite code").performTextInput(compose.mailedCode(standIn, "nia@acme.test", after = sent))
        compose.field("Choose a password").performTextInput("nia-pass-new")
        compose.onNode(hasContentDescription("I agree to the Terms and Conditions")).performScrollTo().performClick()
        compose.press("Activate account")
        compose.waitFor("Forgotten your password?")
        compose.signIn("nia@acme.test", "nia-pass-new")
        compose.waitFor("TICKTALK")
    }

    @Test
    @StartWith(link = "#/confirm-email?account=u2")
    fun theConfirmEmailLinkTakesTheCodeSentToTheNewAddress() {
        // The activity is already open on the confirm link when the change starts here, so
        // `mailedCode` waits for the mail to arrive.
        synchronized(store) { standIn.server.auth.startEmailChange(store.get("u2")!!, "maria.new@acme.test") }
        compose.waitFor("Confirm your new email address")
        compose.field("Confirmation code").performTextInput(compose.mailedCode(standIn, "maria.new@acme.test"))
        compose.press("Confirm")
        compose.waitFor("Your email address is changed")
        // The store now holds the new address for this account.
        assertEquals("maria.new@acme.test", synchronized(store) { store.get("u2")!!["email"]!!.jsonPrimitive.content })
    }

    @Test
    fun theTermsLinkOpensTheLegalPage() {
        compose.press("Create one")
        compose.waitFor("I agree to the ", substring = true)
        // The checkbox carries the same words as its content description, so excluding it leaves
        // the text node whose link is clicked.
        compose.onNode(hasText("I agree to the ", substring = true) and !hasContentDescription("I agree to the Terms and Conditions"))
            .performScrollTo()
            .performFirstLinkClick { (it.item as? LinkAnnotation.Clickable)?.tag == "terms" }
        compose.waitFor("Terms of use")
    }

    @Test
    @StartWith(minimum = "9.0.0")
    fun aMinimumAboveThisVersionShowsTheUpdatePageUntilAllowed() {
        // `LaunchRule` raised the minimum to `9.0.0` before the launch, so the app opens on the
        // update page.
        compose.waitFor("Update TickTalk")
        // Lowering the minimum lets the next "Check again" through to sign-in.
        standIn.server.store.downloads = JsonObject(mapOf("minimum" to JsonPrimitive("0.1.0"), "latest" to JsonObject(emptyMap())))
        compose.press("Check again")
        compose.waitFor("Forgotten your password?")
    }

    @Test
    fun signInSecuritySetsUpAnAuthenticatorApp() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        compose.accountMenu("maria")
        compose.press("Sign-in security")
        compose.waitFor("Authenticator app")
        compose.press("Set up")
        compose.waitFor("Code the app shows")
        // The secret comes from whichever session holds a pending authenticator setup.
        // `firstNotNullOf` throws if no session does.
        val secret = synchronized(store) { standIn.server.sessions.values.firstNotNullOf { it.pendingSecret } }
        compose.field("Code the app shows").performTextInput(totp(secret))
        compose.press("Finish")
        // This waits until the server has stored an authenticator for the account `u2`.
        compose.waitUntil(30_000) { synchronized(store) { "u2" in store.authenticators } }
        compose.waitFor("Set up. Signing in asks for the code it shows", substring = true)
    }

    @Test
    fun signInSecurityChangesTheEmailAndStaysSignedIn() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        compose.accountMenu("maria")
        compose.press("Sign-in security")
        compose.press("Change email address")
        compose.field("New email address").performTextInput("maria.new@acme.test")
        compose.field("Your password").performTextInput("maria-pass-1")
        compose.press("Send verification code")
        val code = compose.mailedCode(standIn, "maria.new@acme.test")
        compose.waitFor("Code from the new address")
        compose.field("Code from the new address").performTextInput(code)
        compose.press("Change email")
        compose.waitFor("Your email address is now maria.new@acme.test.")
        // The dialog reads the account again, then the shell re-reads the session.
        compose.waitFor("maria.new@acme.test")
        // Close stands in the dialog's footer, below the scrolling part.
        compose.onAllNodes(hasText("Close") and hasClickAction()).onFirst().performClick()
        // Closing the dialog must not cut the session's re-read short, which would sign the app out.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Sign-in security")).fetchSemanticsNodes().isEmpty() }
        compose.waitFor("TICKTALK")
        // No sign-in link on screen means the session survived the email change.
        compose.onAllNodes(hasText("Forgotten your password?")).assertCountEquals(0)
    }

    @Test
    fun connectedAiAppsListsTheConnectionAndDisconnectsIt() {
        compose.signIn("admin@acme.test", "admin-pass-1")
        compose.press("Acme Ltd")
        compose.waitFor("TICKTALK")
        compose.accountMenu("admin")
        compose.press("Connected AI apps")
        // The loaded list names the app alone; the intro sentence above it names it too.
        compose.waitFor("Claude")
        compose.press("Disconnect")
        // The UI's "None." is trusted only after the server's `Connection` rows are empty.
        compose.waitUntil(30_000) { synchronized(store) { store.rows("Connection").isEmpty() } }
        compose.waitFor("None.", substring = true)
    }

    /** The current RFC 6238 code of a base32 [secret], as an authenticator app shows it. */
    private fun totp(secret: String): String {
        // This is the RFC 4648 base32 alphabet, in which a character's index is its 5-bit value.
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // `buffer` collects the 5-bit groups, and `bits` counts how many of them have not yet been
        // written out as a byte.
        var buffer = 0L
        var bits = 0
        val key = java.io.ByteArrayOutputStream()
        // Trailing `=` padding carries no bits, so it is dropped before decoding.
        secret.trimEnd('=').forEach { c ->
            buffer = (buffer shl 5) or alphabet.indexOf(c.uppercaseChar()).toLong()
            bits += 5
            // Whenever 8 or more bits are pending, the top 8 are written out. For example, "AB"
            // gives 0 then 1, `bits` reaches 10, the byte `(1 shr 2) and 0xff = 0` is written, and
            // 2 bits are kept.
            if (bits >= 8) { key.write(((buffer shr (bits - 8)) and 0xff).toInt()); bits -= 8 }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        // The counter is whole seconds divided by 30, written as 8 big-endian bytes. At 90,000 ms,
        // for example, the counter is 3.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / 30).array())
        // The low nibble of the last byte picks an offset from 0 to 15. Reading 4 bytes from there
        // stays within SHA-1's 20-byte output.
        val offset = hash.last().toInt() and 0x0f
        // Masking the first byte with `0x7f` drops the sign bit, so `value` is a non-negative
        // 31-bit number.
        val value = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
        // Keeps the low six digits, padded with zeros: 1234567890 gives "567890", and 42 gives
        // "000042".
        return (value % 1_000_000).toString().padStart(6, '0')
    }
}
