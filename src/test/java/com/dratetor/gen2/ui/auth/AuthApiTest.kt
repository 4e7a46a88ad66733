/*
 * Runs AuthApi against a JDK HttpServer on a free local port, with DeviceServer's override
 * pointing the client there. Each test queues answers per path with answer(). The handler records
 * every request in seen and pops the next answer, which lets the tests check both what the server
 * was sent and how refusals become ServerException. The client is built by the app's own
 * createHttpClient, so its error handling is the one under test. Teardown closes the client, stops
 * the server and clears the override, in that order.
 */
package com.dratetor.gen2.ui.auth

import androidx.activity.ComponentActivity
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.platform.AndroidHost
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The auth calls against a local HTTP answer: the `{message, next}` error envelope and its
 * fallbacks, the bodies the server is sent, and the sign-up's one retry on a refused proof.
 */
@RunWith(RobolectricTestRunner::class)
class AuthApiTest {

    /** The answers for each path, taken in turn; the last one repeats. */
    private val answers = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    /** Each request as "METHOD path body". */
    private val seen = mutableListOf<String>()

    private lateinit var server: HttpServer
    private lateinit var http: HttpClient
    private lateinit var auth: AuthApi

    @Before
    fun start() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One context at "/" catches every path, so unknown paths also reach this handler.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.readBytes().decodeToString()
            // The handler runs on the server's thread while the tests read seen and fill answers,
            // so both sides lock seen.
            val (status, text) = synchronized(seen) {
                seen += "${exchange.requestMethod} $path $body"
                val queue = answers[path]
                when {
                    queue == null -> 404 to """{"message":"No such path","next":"NONE"}"""
                    // With more than one answer queued the head is consumed; the last one is never
                    // removed, so it repeats for every later call.
                    queue.size > 1 -> queue.removeAt(0)
                    else -> queue[0]
                }
            }
            val bytes = text.encodeToByteArray()
            // Only text starting with a brace or bracket is labelled JSON, so the "Internal
            // trouble" reply goes out as text/plain.
            exchange.responseHeaders.add("Content-Type", if (text.startsWith("{") || text.startsWith("[")) "application/json" else "text/plain")
            // Under the JDK server's rules, a length of -1 means no body at all.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response stream completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The server's chosen port is only known once it has started, so the override is set
        // afterwards.
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
        http = createHttpClient(SessionSignals(), RequestActivity())
        auth = AuthApi(http)
    }

    @After
    fun stop() {
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    private fun answer(path: String, vararg replies: Pair<Int, String>) {
        answers[path] = replies.toMutableList()
    }

    /**
     * Returns the ServerException the call throws. The throw after fail() gives the try branch the
     * type Nothing, so the block's type is ServerException.
     */
    private fun refusal(call: suspend () -> Unit): ServerException = runBlocking {
        try {
            call()
            fail("expected a ServerException")
            throw AssertionError()
        } catch (e: ServerException) {
            e
        }
    }

    @Test
    fun theErrorEnvelopeCarriesMessageStatusAndNext() {
        answer("api/auth/signin", 429 to """{"message":"Too many tries. Wait a minute.","next":"WAIT"}""")
        // The status comes from the HTTP reply, and the message and next come from the JSON
        // envelope.
        val e = refusal { auth.signIn("a@b.example", "pw", null) }
        assertEquals("Too many tries. Wait a minute.", e.message)
        assertEquals(429, e.status)
        assertEquals("WAIT", e.next)

        answer("api/auth/signin/code", 401 to """{"message":"Start again.","next":"SIGN_IN"}""")
        assertEquals("SIGN_IN", refusal { auth.signInCode("123456") }.next)
    }

    @Test
    fun unreadableOrBlankRefusalsFallBackToTheGenericText() {
        // A body that is not JSON falls back to the generic text and next "NONE", while the HTTP
        // status is still kept.
        answer("api/auth/password/reset", 500 to "Internal trouble")
        val unreadable = refusal { auth.resetPassword("a@b.example", "1", "secret-password") }
        assertEquals("Something went wrong. Try again.", unreadable.message)
        assertEquals(500, unreadable.status)
        assertEquals("NONE", unreadable.next)

        // A blank message is replaced, but a readable next survives.
        answer("api/auth/lock", 400 to """{"message":"  ","next":"CONFIRM"}""")
        val blank = refusal { auth.lock() }
        assertEquals("Something went wrong. Try again.", blank.message)
        assertEquals("CONFIRM", blank.next)
    }

    @Test
    fun signInSendsTheTenantOnlyWhenOneIsChosen() = runBlocking {
        answer("api/auth/signin", 200 to """{"authenticated":false,"tenantCodes":["A","B"],"tenantNames":{"A":"Alpha"}}""")
        val choice = auth.signIn("a@b.example", "pw", null)
        assertEquals(listOf("A", "B"), choice.tenantCodes)
        // The reply carries no next field, and the result reports "NONE".
        assertEquals("NONE", choice.next)
        auth.signIn("a@b.example", "pw", "B")
        // The trailing space keeps the filter from also matching "api/auth/signin/code".
        val bodies = seen.filter { it.startsWith("POST api/auth/signin ") }.map {
            Json.parseToJsonElement(it.substringAfter("api/auth/signin ")).jsonObject
        }
        // With no tenant chosen, the key is left out of the body rather than sent as null.
        assertFalse("tenantCode" in bodies[0])
        assertEquals("B", bodies[1]["tenantCode"]?.jsonPrimitive?.content)
        assertEquals("a@b.example", bodies[1]["email"]?.jsonPrimitive?.content)
    }

    @Test
    fun signUpSolvesTheChallengeAndRetriesOnceWhenTheProofIsRefused() = runBlocking {
        // Builds a challenge the way a server would: the SHA-256 hex of salt followed by number,
        // with a search limit of 5000.
        fun challenge(salt: String, number: Int): String {
            val hex = MessageDigest.getInstance("SHA-256").digest("$salt$number".toByteArray()).joinToString("") { "%02x".format(it) }
            return """{"algorithm":"SHA-256","challenge":"$hex","maxNumber":5000,"salt":"$salt","signature":"sig"}"""
        }
        // The first attempt gets the "first" challenge and the retry gets "second".
        answer("api/auth/challenge", 200 to challenge("first", 17), 200 to challenge("second", 321))
        // The first sign-up is refused with next "PROOF" and the second is accepted.
        answer(
            "api/auth/signup",
            400 to """{"message":"That check has expired.","next":"PROOF"}""",
            200 to """{"message":"Check your email.","next":"VERIFY_EMAIL"}""",
        )
        val body = SignUpBody("a@b.example", "long-password", null, "Ann", "Acme", "acme", listOf("GB"), "v1", null)
        val status = auth.signUp(body)
        assertEquals("VERIFY_EMAIL", status.next)
        val proofs = seen.filter { it.startsWith("POST api/auth/signup ") }.map {
            Json.parseToJsonElement(it.substringAfter("api/auth/signup ")).jsonObject["proof"]!!.jsonObject
        }
        // Each attempt carries the number found for its own fresh challenge.
        assertEquals(listOf(17L, 321L), proofs.map { it["number"]!!.jsonPrimitive.long })
        // The retry is solved against its own challenge, not the first one.
        assertEquals("second", proofs[1]["salt"]!!.jsonPrimitive.content)
    }

    @Test
    fun aSecondRefusedProofIsGivenUpOn() {
        // The challenge hides number 9 under salt "s", well inside maxNumber 50.
        val hex = MessageDigest.getInstance("SHA-256").digest("s9".toByteArray()).joinToString("") { "%02x".format(it) }
        answer("api/auth/challenge", 200 to """{"algorithm":"SHA-256","challenge":"$hex","maxNumber":50,"salt":"s","signature":"sig"}""")
        // A single answer repeats, so every attempt is refused with "PROOF".
        answer("api/auth/signup", 400 to """{"message":"That check has expired.","next":"PROOF"}""")
        val body = SignUpBody("a@b.example", "long-password", null, null, "Acme", "acme", emptyList(), "v1", null)
        val e = refusal { auth.signUp(body) }
        assertEquals("PROOF", e.next)
        // One retry and then the refusal is passed on: exactly two sign-up posts.
        assertEquals(2, seen.count { it.startsWith("POST api/auth/signup ") })
    }

    @Test
    fun verifyingTheEmailPostsTheCodeUnderSignUp() = runBlocking {
        answer("api/auth/signup/verify", 200 to """{"message":"We are setting up your account.","next":"WAIT"}""")
        val status = auth.verifyEmail("a@b.example", "123456")
        assertEquals("WAIT", status.next)
        assertEquals("We are setting up your account.", status.message)
        // Only one request is made in this test, so single() both finds it and proves nothing else
        // was sent.
        val sent = Json.parseToJsonElement(seen.single().substringAfter("api/auth/signup/verify ")).jsonObject
        assertEquals("123456", sent["code"]?.jsonPrimitive?.content)
    }
}
