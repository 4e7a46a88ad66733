/*
 * Runs the messages repository against a loopback HTTP server with one handler. The handler stores
 * each request body in `body` and replies with the JSON held in `answer`. Each test sets `answer`,
 * calls the repository or the compose submit helper, and then reads the sent variables back
 * through sent() or given(). start() must run before any call. It attaches a Robolectric activity
 * to the platform host, binds the server, sets DeviceServer's launch override to its address and
 * builds the client. stop() undoes each of these, so no state leaks into the next test.
 */
package com.dratetor.gen2.ui.messages

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.platform.AndroidHost
import com.dratetor.gen2.ui.session.SessionJar
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.http.Cookie
import io.ktor.http.Url
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The messages the inbox reads and sends, against a local HTTP answer: how conversations and
 * threads decode, what the mutations send, and what the platform-team compose attaches.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    /** What the local server answers next, and the last request body it got. */
    @Volatile private var answer: String = """{"data":{}}"""
    /**
     * Written by the server's handler thread and read by the test thread, so both fields are
     * volatile to keep the latest value visible across threads.
     */
    @Volatile private var body: String = ""

    private lateinit var server: HttpServer
    private lateinit var address: String
    private lateinit var http: HttpClient
    private lateinit var messages: MessagesRepository

    @Before
    fun start() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Port 0 lets the operating system choose a free port, so parallel or repeated runs do not
        // collide, and a backlog of 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The one context at "/" catches every path, so it does not matter which endpoint path the
        // GraphQL client posts to.
        server.createContext("/") { exchange ->
            body = exchange.requestBody.readBytes().decodeToString()
            // The reply is encoded once so its exact byte count can be declared before the body is
            // written.
            val bytes = answer.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A known length instead of 0 makes the response a fixed-length one rather than
            // chunked.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            // Closing the response stream ends the exchange, so the client's call returns.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Holds the port actually chosen, read back from the bound server, with a trailing slash.
        address = "http://127.0.0.1:${server.address.port}/"
        // Sets the override to this server's address; stop() puts it back to null so later tests
        // do not inherit a dead port.
        DeviceServer.launchOverride = address
        // Fresh signal and activity objects for each test, so nothing recorded by one test carries
        // into the next.
        http = createHttpClient(SessionSignals(), RequestActivity())
        // The repository under test sits on the same client that stop() closes.
        messages = MessagesRepository(GraphQLClient(http))
    }

    @After
    fun stop() {
        // The client is closed before the server stops.
        http.close()
        server.stop(0)
        // Cleared so that code run after this test does not point at the stopped server.
        DeviceServer.launchOverride = null
        // The session jar is one store for the process, so the XSRF-TOKEN cookie this address may
        // have set is expired with a max-age of 0.
        runBlocking { SessionJar.addCookie(Url(address), Cookie("XSRF-TOKEN", "", maxAge = 0)) }
    }

    /** The variables of the last request. */
    private fun sent(): JsonObject = Json.parseToJsonElement(body).jsonObject["variables"]!!.jsonObject

    /** The variables of the last request that carry a value; a null one may be sent or left out. */
    private fun given(): JsonObject = JsonObject(sent().filterValues { it != JsonNull })

    /**
     * Reply fields left out fall back to defaults, and the unknown key "colour" is skipped rather
     * than failing the decode.
     */
    @Test
    fun inboxRowsDecodeWithDefaultsAndUnknownFieldsAreSkipped() = runBlocking {
        answer = """{"data":{"inbox":[{"pid":"c1","kind":"PLATFORM_TEAM","status":"OPENED","unread":2,
            "startedBy":{"name":"Ann","me":true},"members":[{"pid":"u2","name":"Bo"}],"colour":"red"}]}}"""
        // The status asked for (CLOSED) differs from the row's own status (OPENED), which shows
        // the argument goes out as a query variable and is not a filter applied to the reply.
        val inbox = messages.inbox(ConversationStatus.CLOSED)
        assertEquals("CLOSED", sent()["status"]!!.jsonPrimitive.content)
        val only = inbox.single()
        assertEquals(ConversationKind.PLATFORM_TEAM, only.kind)
        assertEquals(2, only.unread)
        // No subject in the reply gives null, no pid on startedBy gives null, and no canReply
        // gives false.
        assertNull(only.subject)
        assertTrue(only.startedBy.me)
        assertNull(only.startedBy.pid)
        assertEquals("Bo", only.members.single().name)
        assertFalse(only.canReply)

        // A missing or null inbox is an empty one.
        answer = """{"data":{"inbox":null}}"""
        // A null inbox and a missing inbox key both give an empty list rather than an error.
        assertEquals(emptyList<Conversation>(), messages.inbox(ConversationStatus.OPENED))
        answer = """{"data":{}}"""
        assertEquals(emptyList<Conversation>(), messages.inbox(ConversationStatus.OPENED))
    }

    /**
     * One message carries every optional part; the other carries only a sender, which checks the
     * defaults for a missing body and file.
     */
    @Test
    fun aThreadCarriesItsMessagesWithScreenErrorAndFile() = runBlocking {
        answer = """{"data":{"conversation":{"pid":"c1","kind":"USERS","status":"CLOSED","canReply":true,"messages":[
            {"pid":"m1","from":{"pid":"u1","name":"Ann","me":true},"body":"Hello","sentAt":"2026-12-01T10:00:00",
             "screen":"Orders · Create","error":"Code: required",
             "file":{"pid":"f1","name":"rows.csv","size":12.5,"available":false,"importedInto":{"kind":"TABLE","name":"Order","label":"Orders"}}},
            {"pid":"m2","from":{"name":"Platform team","platformTeam":true}}]}}}"""
        // conversation() returns a nullable, so the non-null assertion is what fails the test if a
        // full reply decodes to nothing.
        val thread = messages.conversation("c1")!!
        assertEquals("c1", sent()["pid"]!!.jsonPrimitive.content)
        assertEquals(ConversationStatus.CLOSED, thread.status)
        // Destructuring takes the first two messages of the list.
        val (first, second) = thread.messages
        assertEquals("Orders · Create", first.screen)
        assertEquals("Code: required", first.error)
        assertEquals("Orders", first.file!!.importedInto!!.label)
        assertFalse(first.file!!.available)
        assertTrue(second.from.platformTeam)
        // A message with no body decodes to an empty string, not null.
        assertEquals("", second.body)
        assertNull(second.file)

        answer = """{"data":{"conversation":null}}"""
        // A null conversation comes back as null for the caller to handle, with no exception.
        assertNull(messages.conversation("gone"))
    }

    /**
     * Recipients go out as a list under "to", and a reply without the conversation is an error.
     */
    @Test
    fun startingAConversationSendsTheRecipientsAndNeedsThePidBack() = runBlocking {
        answer = """{"data":{"startConversation":{"pid":"c9","kind":"USERS","status":"OPENED"}}}"""
        // The subject is null here, and given() drops null variables, so the check holds whether
        // the subject is sent as null or left out.
        assertEquals("c9", messages.startConversation(listOf("u2", "u3"), null, "Hi"))
        assertEquals(
            Json.parseToJsonElement("""{"to":["u2","u3"],"body":"Hi"}"""),
            given(),
        )

        // A null startConversation must throw, so callers never get a conversation without a pid.
        answer = """{"data":{"startConversation":null}}"""
        try {
            messages.startConversation(listOf("u2"), "S", "Hi")
            fail("A conversation without a pid was taken as started")
        } catch (e: IllegalStateException) {
            // The exact message is checked, since it is the text a caller could show.
            assertEquals("The server answered without the conversation.", e.message)
        }
    }

    /**
     * Each call passes the helper a callback for the opened conversation pid, the send function,
     * the screen and error context, and the form's state holders.
     */
    @Test
    fun thePlatformTeamGetsScreenAndErrorsOnlyWhileAttachIsOn() = runBlocking {
        answer = """{"data":{"messagePlatformTeam":{"pid":"c5"}}}"""
        // A whitespace-only subject and a padded body check trimming: the expected variables hold
        // "It broke" and no subject.
        val subject = mutableStateOf("  ")
        val body = mutableStateOf("  It broke  ")
        val attach = mutableStateOf(true)
        // failure and sending start with values the submit must replace, so the checks prove that
        // they were reset.
        val failure = mutableStateOf<String?>("old")
        val sending = mutableStateOf(true)
        var opened: String? = null

        // On success the callback gets "c5", sending returns to false, and with attach on both
        // screen and error travel with the body.
        teamSubmit({ opened = it }, messages::messagePlatformTeam, "Orders · Create", "Code: required", subject, body, attach, failure, sending)
        assertEquals("c5", opened)
        assertFalse(sending.value)
        assertEquals(
            Json.parseToJsonElement("""{"body":"It broke","screen":"Orders · Create","error":"Code: required"}"""),
            given(),
        )

        // With attach off the same screen and error arguments are dropped, leaving only the body.
        attach.value = false
        teamSubmit({ opened = it }, messages::messagePlatformTeam, "Orders · Create", "Code: required", subject, body, attach, failure, sending)
        assertEquals(Json.parseToJsonElement("""{"body":"It broke"}"""), given())

        // A server refusal shows its own words; anything else the generic text.
        teamSubmit({ fail("sent") }, { _, _, _, _ -> throw ServerException("Write a message first.", 200) }, "", "", subject, body, attach, failure, sending)
        assertEquals("Write a message first.", failure.value)
        // Any exception that is not a ServerException shows the generic text instead of its own
        // message.
        teamSubmit({ fail("sent") }, { _, _, _, _ -> error("socket closed") }, "", "", subject, body, attach, failure, sending)
        assertEquals("The message could not be sent.", failure.value)
        // Sending is false again after a failure, so the form can be submitted once more.
        assertFalse(sending.value)
    }

    /**
     * Worked cases: a title equal to the name with the table flag gives "Orders table · Create"; a
     * different title adds the name in brackets.
     */
    @Test
    fun theFeedbackContextIsClippedAndFieldErrorsNameTheirField() {
        assertEquals("Orders table · Create", describeScreen("Orders", "Orders", true, "Create"))
        assertEquals("Dream catalog [dream_catalog] · row 7", describeScreen("Dream catalog", "dream_catalog", false, "row 7"))
        // A 400-character name is cut to exactly SCREEN_LIMIT characters, whatever that limit is.
        assertEquals(SCREEN_LIMIT, describeScreen(null, "x".repeat(400), false, "list").length)
        // The trailing " *" mark is stripped from the field label, and a blank error gives no text
        // at all.
        assertEquals("Name: is required", fieldError("Name *", "is required"))
        assertNull(fieldError("Name", " "))
        // No errors gives null, several are joined with newlines, and one 3000-character error is
        // cut to exactly ERROR_LIMIT.
        assertNull(errorsText(emptyList()))
        assertEquals("a\nb", errorsText(listOf("a", "b")))
        assertEquals(ERROR_LIMIT, errorsText(listOf("e".repeat(3000)))!!.length)
    }
}
