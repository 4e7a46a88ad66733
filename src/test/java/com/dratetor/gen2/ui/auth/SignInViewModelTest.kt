/*
 * Drives SignInViewModel through its steps against a local JDK HttpServer that pops queued answers
 * per path. Calls answer on other threads and resume on the main looper, which Robolectric does
 * not run on its own, so waitUntil keeps idling that looper until the expected state appears. A
 * real SessionStore on a background scope holds the signed-in session, so success can be checked
 * there. Requests are recorded in seen, so a test can check the bodies sent or that none were sent
 * at all.
 */
package com.dratetor.gen2.ui.auth

import android.os.Looper
import androidx.activity.ComponentActivity
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.platform.AndroidHost
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The sign-in steps as the view model drives them against a local HTTP answer: password, then the
 * tenant choice, then the code; and the refusals it claims (WAIT, VERIFY_EMAIL, SIGN_IN, a 401).
 */
@RunWith(RobolectricTestRunner::class)
class SignInViewModelTest {

    /** The answers for each path, taken in turn; the last one repeats. */
    private val answers = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    /** Each request as "path body". */
    private val seen = mutableListOf<String>()

    private lateinit var server: HttpServer
    private lateinit var http: HttpClient
    private lateinit var scope: CoroutineScope
    /**
     * Built from the same AuthApi as the view model, so a completed sign-in shows up in its
     * session.
     */
    private lateinit var sessions: SessionStore
    private lateinit var viewModel: SignInViewModel

    @Before
    fun start() {
        // MenuPreferences, reset on a successful sign-in, keeps its settings in the host's store.
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.readBytes().decodeToString()
            val (status, text) = synchronized(seen) {
                // Requests are recorded and answers popped under one lock, because the server's
                // thread and the test thread share seen and answers.
                seen += "$path $body"
                val queue = answers[path]
                when {
                    queue == null -> 404 to """{"message":"No such path","next":"NONE"}"""
                    // With more than one answer queued the head is consumed; the last one repeats.
                    queue.size > 1 -> queue.removeAt(0)
                    else -> queue[0]
                }
            }
            val bytes = text.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
        http = createHttpClient(SessionSignals(), RequestActivity())
        val auth = AuthApi(http)
        // SupervisorJob keeps one failed child from cancelling the rest of the scope, and stop()
        // cancels the whole scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        sessions = SessionStore(auth, SessionSignals(), scope, channel = null)
        // No device lock here, so no fingerprint step joins in.
        viewModel = SignInViewModel(auth, sessions, biometrics = null)
    }

    @After
    fun stop() {
        // The scope is cancelled first, so no background work is still using the client when it
        // closes.
        scope.cancel()
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    private fun answer(path: String, vararg replies: Pair<Int, String>) {
        answers[path] = replies.toMutableList()
    }

    /** Runs the main looper until [done] holds: the calls answer on other threads and resume on main. */
    private fun waitUntil(done: () -> Boolean) {
        // A fixed ten-second limit, after which check fails and reports the current UI state.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; state is ${viewModel.uiState.value}" }
            // Runs the tasks queued on the paused main looper, which is where the view model's
            // calls resume.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the threads handling the HTTP exchange a chance to run between checks.
            Thread.yield()
        }
    }

    /**
     * A getter, so every read sees the latest value of uiState.
     */
    private val state get() = viewModel.uiState.value

    private fun sent(path: String) = synchronized(seen) {
        seen.filter { it.startsWith("$path ") }.map { Json.parseToJsonElement(it.substringAfter("$path ")).jsonObject }
    }

    @Test
    fun passwordThenTenantThenCodeSignsIn() {
        // The first sign-in answer offers two tenants, and the second asks for a code by app.
        answer(
            "api/auth/signin",
            200 to """{"tenantCodes":["A","B"],"tenantNames":{"A":"Alpha","B":""}}""",
            200 to """{"next":"SECOND_FACTOR","methods":["APP"]}""",
        )
        answer("api/auth/signin/code", 200 to """{"authenticated":true,"session":{"authenticated":true,"email":"ann@acme.example","tenantCode":"B"}}""")

        viewModel.onEmail(" ann@acme.example ")
        viewModel.onPassword("correct horse")
        viewModel.signIn()
        // busy is set before any answer arrives, while signIn() is still starting its call.
        assertTrue(state.busy)
        waitUntil { state.step == SignInStep.TENANT }
        assertEquals(listOf("A", "B"), state.tenantCodes)
        assertEquals("Alpha", state.tenantNames["A"])
        // The tenant step is reported as a notice, not as an error.
        assertEquals("Choose which tenant to sign in to.", state.notice)
        assertFalse(state.busy)

        // The choice resends the held password with the tenant, even once the field is cleared.
        viewModel.onPassword("")
        // The chosen tenant is sent together with the password held from the first attempt, even
        // though the field was just cleared.
        viewModel.signIn("B")
        waitUntil { state.step == SignInStep.CODE }
        assertEquals(listOf("APP"), state.methods)
        val bodies = sent("api/auth/signin")
        assertFalse("tenantCode" in bodies[0])
        // The address typed with spaces around it was trimmed before it was sent.
        assertEquals("ann@acme.example", bodies[1]["email"]?.jsonPrimitive?.content)
        assertEquals("correct horse", bodies[1]["password"]?.jsonPrimitive?.content)
        assertEquals("B", bodies[1]["tenantCode"]?.jsonPrimitive?.content)

        // Only digits are kept as the code is typed.
        viewModel.onCode("12 34-56")
        assertEquals("123456", state.code)
        viewModel.submitCode()
        waitUntil { sessions.session.value?.authenticated == true }
        assertEquals("123456", sent("api/auth/signin/code").single()["code"]?.jsonPrimitive?.content)
        // The tenant comes from the session in the code reply.
        assertEquals("B", sessions.session.value?.tenantCode)
        // The form is cleared for the next sign-in.
        waitUntil { state == SignInUiState() }
    }

    @Test
    fun aWaitRefusalIsANoticeAndVerifyEmailGoesToVerification() {
        // A 429 with next "WAIT" becomes a notice, leaves error empty and keeps the step at
        // PASSWORD.
        answer("api/auth/signin", 429 to """{"message":"Wait a minute before trying again.","next":"WAIT"}""")
        viewModel.onEmail("ann@acme.example")
        viewModel.onPassword("pw")
        viewModel.signIn()
        waitUntil { !state.busy }
        assertEquals("Wait a minute before trying again.", state.notice)
        assertNull(state.error)
        assertEquals(SignInStep.PASSWORD, state.step)

        // A 403 with next "VERIFY_EMAIL" passes the email to onVerify and shows the message as an
        // error.
        answer("api/auth/signin", 403 to """{"message":"Confirm your email address first.","next":"VERIFY_EMAIL"}""")
        var verifying: String? = null
        // The email and password are still in the form from the refused attempt, so they are sent
        // again.
        viewModel.signIn(onVerify = { verifying = it })
        waitUntil { !state.busy }
        assertEquals("ann@acme.example", verifying)
        assertEquals("Confirm your email address first.", state.error)
    }

    @Test
    fun anEndedCodeStepStartsOverAndOtherRefusalsStay() {
        // An empty methods list still reaches the code step, and sentTo is shown as given.
        answer("api/auth/signin", 200 to """{"next":"SECOND_FACTOR","methods":[],"sentTo":"a***@acme.example"}""")
        answer("api/auth/signin/code", 400 to """{"message":"That code is not right.","next":"NONE"}""")
        answer("api/auth/signin/email-code", 401 to """{"message":"Sign in again.","next":"SIGN_IN"}""")
        // Prefilling the tenant sends it with the first sign-in and marks it as coming from a
        // link.
        viewModel.prefill("ann@acme.example", "acme")
        viewModel.onPassword("pw")
        viewModel.signIn()
        waitUntil { state.step == SignInStep.CODE }
        // No methods named: the code comes by email.
        assertEquals(listOf("EMAIL"), state.methods)
        assertEquals("a***@acme.example", state.sentTo)
        assertEquals("acme", sent("api/auth/signin").single()["tenantCode"]?.jsonPrimitive?.content)

        viewModel.onCode("111111")
        viewModel.submitCode()
        waitUntil { !state.busy }
        // A refusal with next "NONE" stays on the code step and shows the message.
        assertEquals("That code is not right.", state.error)
        assertEquals(SignInStep.CODE, state.step)

        // This posts to the email-code path, whose 401 with next "SIGN_IN" restarts at the
        // password step.
        viewModel.emailCode()
        waitUntil { state.step == SignInStep.PASSWORD }
        assertEquals("Sign in again.", state.error)
        // Email, tenant and where the tenant came from survive the restart; the password does not.
        assertEquals("ann@acme.example", state.email)
        assertEquals("acme", state.tenant)
        assertTrue(state.tenantFromLink)
        assertEquals("", state.password)
    }

    @Test
    fun nothingIsSentWithoutEmailPasswordOrCode() {
        viewModel.onEmail("ann@acme.example")
        // With no password, signIn() sets the error without sending anything.
        viewModel.signIn()
        assertEquals("Enter your email and password.", state.error)
        // An empty code is refused in the same way before any request is made.
        viewModel.submitCode()
        assertEquals("Enter the code", state.error)
        // Neither refusal reached the server.
        assertTrue(synchronized(seen) { seen.isEmpty() })
    }
}
