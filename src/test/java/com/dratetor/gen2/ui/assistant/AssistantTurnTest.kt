/*
 * Runs AssistantApi.turn against a local JDK HttpServer with two routes. The turn route answers
 * each request with the next queued status and body, and records the request body in asked. The
 * token route counts its calls and hands out t1, t2 and so on. DeviceServer.launchOverride points
 * the app's HTTP client at this server, and stop clears it again. Each test queues its answers,
 * runs one turn and then checks the events heard, the token count, the retries or the exception
 * thrown.
 */
package com.dratetor.gen2.ui.assistant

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
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The assistant's turn stream against a local server: events parsed from `event:`/`data:` lines,
 * a lapsed token refreshed and the turn sent once more, and refusals.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantTurnTest {

    /** What each turn request is answered, in order: a status and a body. */
    private val turns = CopyOnWriteArrayList<Pair<Int, String>>()
    /** The bodies of the turn requests, in order. */
    private val asked = CopyOnWriteArrayList<String>()
    /**
     * This field is written on the server's handler thread and read by the test thread.
     */
    @Volatile private var tokens = 0

    private lateinit var server: HttpServer
    private lateinit var http: HttpClient
    private lateinit var api: AssistantApi

    @Before
    fun start() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Port 0 lets the system pick a free port, which is read back for launchOverride.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/assistant/turn") { exchange ->
            asked += exchange.requestBody.readBytes().decodeToString()
            // Each request consumes the next queued answer, so a test must queue one answer for
            // every request it expects, retries included.
            val (status, text) = turns.removeAt(0)
            val bytes = text.encodeToByteArray()
            // Only 200 answers are sent as an event stream, and every other status is sent as
            // JSON.
            exchange.responseHeaders.add("Content-Type", if (status == 200) "text/event-stream" else "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.createContext("/api/assistant/token") { exchange ->
            tokens += 1
            val bytes = """{"token":"t$tokens","expiresIn":600,"access":"READ"}""".encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
        http = createHttpClient(SessionSignals(), RequestActivity())
        api = AssistantApi(http)
    }

    @After
    fun stop() {
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    private fun turn(): List<TurnEvent> {
        val heard = mutableListOf<TurnEvent>()
        // heard::add collects each event in the order the callback receives it.
        runBlocking { api.turn(null, "openai", null, "How many users?", heard::add) }
        return heard
    }

    @Test
    fun `events arrive in order with their data, multi-line data joined`() {
        turns += 200 to (
            "event: chat\ndata: {\"pid\":\"c1\",\"title\":\"Users\"}\n\n" +
                ": a comment\nevent: text\ndata: {\"text\":\ndata: \"Let me look\"}\n\n" +
                "event: tool\ndata: {\"id\":\"u1\",\"name\":\"count\",\"input\":{\"entity\":\"AppUser\"}}\n\n" +
                "event: tool_result\ndata: {\"id\":\"u1\",\"text\":\"7\",\"isError\":false}\n\n" +
                "event: done\ndata: {}\n\n" +
                "event: text\ndata: {\"text\":\"never ended\"}\n"
            )
        // Lines starting with ':' are skipped and consecutive data lines are joined into one JSON
        // value. The final text event has no blank line after it, so it is never delivered.
        val heard = turn()
        assertEquals(listOf("chat", "text", "tool", "tool_result", "done"), heard.map { it.name })
        assertEquals("Let me look", heard[1].data["text"]!!.jsonPrimitive.content)
        assertEquals("7", heard[3].data["text"]!!.jsonPrimitive.content)
        // A stream with no token error fetches no token.
        assertEquals(0, tokens)
    }

    @Test
    fun `an early token error fetches a token and asks once more with it`() {
        turns += 200 to "event: error\ndata: {\"message\":\"expired\",\"code\":\"token\"}\n\n"
        turns += 200 to "event: text\ndata: {\"text\":\"Seven\"}\n\nevent: done\ndata: {}\n\n"
        val heard = turn()
        assertEquals(1, tokens)
        // The first error, a token error that arrived before any other event, is not delivered.
        // Only the retried turn's events are.
        assertEquals(listOf("text", "done"), heard.map { it.name })
        assertEquals(2, asked.size)
        // The retry's body carries the new token t1.
        assertTrue(asked[1].contains("\"token\":\"t1\""))
    }

    @Test
    fun `a token error after the answer began, or a second one, reaches the screen`() {
        turns += 200 to "event: text\ndata: {\"text\":\"Hm\"}\n\nevent: error\ndata: {\"message\":\"expired\",\"code\":\"token\"}\n\n"
        // A token error that follows a text event is delivered as it is, with no token fetch.
        assertEquals(listOf("text", "error"), turn().map { it.name })
        assertEquals(0, tokens)

        turns += 200 to "event: error\ndata: {\"code\":\"token\"}\n\n"
        turns += 200 to "event: error\ndata: {\"message\":\"still expired\",\"code\":\"token\"}\n\n"
        val heard = turn()
        assertEquals(1, tokens)
        // The retry is made once. The second token error reaches the caller, and the first never
        // does.
        assertEquals("still expired", heard.single().data["message"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a first 401 refreshes and retries, a refusal carries its message`() {
        turns += 401 to """{"message":"signed out"}"""
        turns += 200 to "event: done\ndata: {\"stop\":\"max_steps\"}\n\n"
        // A 401 answer also causes a token fetch and a single retry.
        assertEquals("max_steps", turn().single().data["stop"]!!.jsonPrimitive.content)
        assertEquals(1, tokens)

        turns += 429 to """{"message":"Slow down."}"""
        try {
            turn()
            fail("No refusal was thrown")
        } catch (e: ServerException) {
            // A refused turn throws ServerException carrying the JSON body's message and the HTTP
            // status.
            assertEquals("Slow down.", e.message)
            assertEquals(429, e.status)
        }
    }
}
