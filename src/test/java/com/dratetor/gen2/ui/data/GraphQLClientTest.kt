/*
 * Runs GraphQLClient over the client createHttpClient builds, against a JDK HttpServer on a free
 * loopback port. The server records each request's headers and body and replies with whatever
 * answer and setCookie hold at that moment. DeviceServer.launchOverride points the app at this
 * server for the length of each test, and stop undoes it. The tests check the messages and
 * statuses of ServerException, the session signals that statuses raise through SessionSignals, and
 * the request headers.
 */
package com.dratetor.gen2.ui.data

import androidx.activity.ComponentActivity
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.platform.AndroidHost
import com.dratetor.gen2.ui.session.SessionJar
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.http.Cookie
import io.ktor.http.Url
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The GraphQL client over the app's one HTTP client, against a local HTTP answer: how refusals, GraphQL errors and
 * missing data reach the caller, the session signals the statuses raise, and the headers every request carries.
 */
@RunWith(RobolectricTestRunner::class)
class GraphQLClientTest {

    /** What the local server answers next: a status and a body. */
    @Volatile private var answer: Pair<Int, String> = 200 to """{"data":{}}"""
    /**
     * When set, this is sent as Set-Cookie on every answer until it is cleared.
     */
    @Volatile private var setCookie: String? = null
    /**
     * The last request's headers, with lowercased names and repeated values joined by commas. The
     * fields are volatile because the server thread writes them and the test thread reads them.
     */
    @Volatile private var headers: Map<String, String> = emptyMap()
    @Volatile private var body: String = ""

    private lateinit var server: HttpServer
    private lateinit var address: String
    private val signals = SessionSignals()
    private lateinit var http: HttpClient
    private lateinit var client: GraphQLClient

    @Before
    fun start() {
        // Stored settings (the session clock writes one on every answer) need the host attached.
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Port 0 lets the system pick a free port, and only loopback is bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            body = exchange.requestBody.readBytes().decodeToString()
            setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            val (status, text) = answer
            val bytes = text.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The address uses the port actually bound.
        address = "http://127.0.0.1:${server.address.port}/"
        DeviceServer.launchOverride = address
        // The same signals instance is passed in here and read by the tests.
        http = createHttpClient(signals, RequestActivity())
        client = GraphQLClient(http)
    }

    @After
    fun stop() {
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
        // The jar is one store for the process: the token set here must not reach other tests on this host.
        runBlocking { SessionJar.addCookie(Url(address), Cookie("XSRF-TOKEN", "", maxAge = 0)) }
    }

    /**
     * Runs the call and returns the ServerException it throws, failing the test if nothing is
     * thrown.
     */
    private fun failure(call: suspend () -> Unit): ServerException = runBlocking {
        try {
            call()
        } catch (e: ServerException) {
            return@runBlocking e
        }
        fail("No ServerException was thrown")
        throw AssertionError()
    }

    @Test
    fun graphQLErrorsBecomeOneExceptionWithTheMessagesJoined() {
        // Errors without a message are skipped, the others are joined by newlines, and the HTTP
        // status, 200 here, is kept.
        answer = 200 to """{"errors":[{"message":"Name is required"},{"path":["x"]},{"message":"Code is taken"}],"data":null}"""
        val e = failure { client.execute("mutation { upsertX(input: {}) { pid } }") }
        assertEquals("Name is required\nCode is taken", e.message)
        assertEquals(200, e.status)

        answer = 200 to """{"errors":[{"path":["x"]}]}"""
        // With no message at all, a fixed text stands in.
        assertEquals("The server could not do that.", failure { client.execute("{ x }") }.message)
    }

    @Test
    fun dataComesBackAndIsNeverMissing() = runBlocking {
        // An empty errors array does not count as a failure.
        answer = 200 to """{"data":{"x":{"pid":"p1"}},"errors":[]}"""
        assertEquals("p1", client.execute("{ x { pid } }")["x"]!!.jsonObject["pid"]!!.jsonPrimitive.content)
        answer = 200 to """{}"""
        // Missing data, or data that is no object, comes back as an empty object.
        assertEquals(JsonObject(emptyMap()), client.execute("{ x }"))
        answer = 200 to """{"data":"not an object"}"""
        assertEquals(JsonObject(emptyMap()), client.execute("{ x }"))
    }

    @Test
    fun refusalsNameTheirStatusAndRaiseTheSessionSignals() = runBlocking {
        // Starting undispatched begins waiting on the signal before the request is sent, so the
        // emission cannot be missed.
        val ended = async(start = CoroutineStart.UNDISPATCHED) { signals.events.first() }
        answer = 401 to """{"message":"expired"}"""
        val signedOut = failure { client.execute("{ x }") }
        assertEquals("You are signed out. Sign in again.", signedOut.message)
        assertEquals(401, signedOut.status)
        // The timeout makes a missing signal fail the test instead of hanging it.
        assertEquals(SessionSignal.ENDED, withTimeout(5_000) { ended.await() })

        val locked = async(start = CoroutineStart.UNDISPATCHED) { signals.events.first() }
        // 423 raises LOCKED rather than ENDED.
        answer = 423 to "{}"
        assertEquals("This session is locked.", failure { client.execute("{ x }") }.message)
        assertEquals(SessionSignal.LOCKED, withTimeout(5_000) { locked.await() })

        answer = 403 to "{}"
        assertEquals("You are not allowed to do that.", failure { client.execute("{ x }") }.message)
        // The body of a refusal is not read, even when it is no JSON.
        answer = 500 to "<html>oops</html>"
        val broken = failure { client.execute("{ x }") }
        assertEquals("The server answered 500. Try again.", broken.message)
        assertEquals(500, broken.status)
        // executePartial fails on a refused status just as execute does.
        assertEquals(500, failure { client.executePartial("{ x }") }.status)
    }

    @Test
    fun partialResultsCarryTheErrorsBesideTheData() = runBlocking {
        answer = 200 to """{"data":{"a":1},"errors":[{"message":"b failed"},{"message":"c failed"}]}"""
        // Partial results keep the data and join the error messages by newlines.
        val (data, errors) = client.executePartial("{ a b c }")
        assertEquals(JsonPrimitive(1), data["a"])
        assertEquals("b failed\nc failed", errors)

        answer = 200 to """{"errors":[{"path":["b"]}]}"""
        val (none, blank) = client.executePartial("{ b }")
        assertEquals(JsonObject(emptyMap()), none)
        // With no messages, the errors come back null and the data empty.
        assertNull(blank)
    }

    @Test
    fun everyRequestCarriesTheQueryTheClientVersionAndTheDecodedCsrfToken() = runBlocking {
        // The cookie value is percent-encoded and arrives only in the first answer.
        setCookie = "XSRF-TOKEN=a%2Fb%3D; Path=/"
        client.execute("query Q(\$id: ID!) { x(pid: \$id) { pid } }", JsonObject(mapOf("id" to JsonPrimitive("p1"))))
        val sent = Json.parseToJsonElement(body).jsonObject
        assertEquals("query Q(\$id: ID!) { x(pid: \$id) { pid } }", sent["query"]!!.jsonPrimitive.content)
        assertEquals("p1", sent["variables"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals("0.1.0", headers[CLIENT_VERSION_HEADER.lowercase()])
        // The first request has no token to send yet.
        assertNull(headers["x-xsrf-token"])

        setCookie = null
        client.execute("{ x }")
        // The next request sends the decoded value in the header and the cookie itself beside it.
        assertEquals("a/b=", headers["x-xsrf-token"])
        assertTrue(headers["cookie"].orEmpty().contains("XSRF-TOKEN="))
    }

    @Test
    fun anUnreachableServerIsStatusZeroWithAPlainMessage() {
        // Stopping the server first leaves nothing to answer, which is reported as status 0.
        server.stop(0)
        val e = failure { client.execute("{ x }") }
        assertEquals(0, e.status)
        assertEquals("The server could not be reached. Check the connection and try again.", e.message)
    }
}
