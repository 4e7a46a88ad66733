/*
 * Drives MessagesDialog through the Compose test rule against a local HttpServer that answers
 * GraphQL requests by the operation name found in the body. Each test sets up a fresh server and
 * client, and a repository on top of them. Koin offers that repository as a single, so the dialog
 * obtains it without being handed it. Every request body is kept in asked, in order. Tests wait on
 * text appearing or on an operation arriving, then check the body that was sent. The stop step
 * undoes the Koin start, the server, the URL override and the session cookie.
 */
package com.dratetor.gen2.ui.messages

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.platform.AndroidHost
import com.dratetor.gen2.ui.session.SessionJar
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.http.Cookie
import io.ktor.http.Url
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The messages window as the shell opens it: the inbox, a thread that is marked read, a reply,
 * closing the thread, and the feedback compose sending the screen and its errors through
 * `onReport`. The server is a local HTTP answer that replies by operation.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesDialogTest {

    /** The host activity the compose rule starts; the app's manifest does not declare it. */
    private val declared = TestRule { base, _ ->
        object : Statement() {
            // Registers ComponentActivity with the shadow package manager before the inner
            // statement runs.
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                // Only then does the wrapped rule start its activity.
                base.evaluate()
            }
        }
    }

    val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(declared).around(compose)

    /** The request bodies the server got, in order. */
    private val asked = CopyOnWriteArrayList<String>()

    private lateinit var server: HttpServer
    private lateinit var address: String
    private lateinit var http: HttpClient

    /**
     * A fragment of JSON object members without braces. The answers splice it in, so the inbox,
     * thread and send replies describe the same conversation with one unread message.
     */
    private val summary = """"pid":"c1","kind":"USERS","status":"OPENED","subject":"Printer jam","unread":1,"canReply":true,
        "startedBy":{"pid":"u2","name":"Bo"},"members":[{"pid":"u2","name":"Bo"},{"pid":"u1","name":"Ann","me":true}]"""

    /**
     * Matches by substring in the raw request body, so each branch depends on the operation names
     * the repository sends. Any other request gets empty data.
     */
    private fun answerTo(request: String): String = when {
        "query Inbox" in request -> """{"data":{"inbox":[{$summary}]}}"""
        "query ConversationThread" in request ->
            """{"data":{"conversation":{$summary,"messages":[{"pid":"m1","from":{"pid":"u2","name":"Bo"},"body":"Hello there"}]}}}"""
        "mutation MarkConversationRead" in request -> """{"data":{"markConversationRead":{"pid":"c1","unread":0}}}"""
        "mutation SendMessage" in request -> """{"data":{"sendMessage":{$summary}}}"""
        "mutation SetConversationStatus" in request -> """{"data":{"setConversationStatus":{"pid":"c1","status":"CLOSED"}}}"""
        else -> """{"data":{}}"""
    }

    @Before
    fun start() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // Appended before the answer is written, so a wait on asked can end before the client
            // has read the reply.
            asked += body
            val bytes = answerTo(body).encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        address = "http://127.0.0.1:${server.address.port}/"
        // The override sends the app's requests to this server. The tests read request bodies, so
        // the path does not matter.
        DeviceServer.launchOverride = address
        http = createHttpClient(SessionSignals(), RequestActivity())
        val repository = MessagesRepository(GraphQLClient(http))
        // Another test on this host may have left the app's Koin running.
        stopKoin()
        startKoin { modules(module { single { repository } }) }
    }

    @After
    fun stop() {
        stopKoin()
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
        // SessionJar is used as an object, so its cookies outlive the test. An XSRF-TOKEN with
        // maxAge 0 is added for this server's address so no token from here stays behind.
        runBlocking { SessionJar.addCookie(Url(address), Cookie("XSRF-TOKEN", "", maxAge = 0)) }
    }

    /**
     * Polls up to ten seconds for any node with this text. A merged or duplicated node still
     * counts.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForRequest(operation: String) =
        compose.waitUntil(10_000) { asked.any { operation in it } }

    @Test
    fun theInboxOpensAThreadThatIsReadRepliedToAndClosed() {
        compose.setContent {
            // The checkpoint set contains FEEDBACK, which is what makes the platform-team entry
            // appear. The next test passes an empty set and expects it to be absent.
            MessagesDialog(MessagesStart.INBOX, null, setOf("FEEDBACK"), onDismiss = {}, onReport = { _, _, _, _ -> "" })
        }
        waitForText("Printer jam")
        // The unread count of 1 in the summary is shown as "1 new".
        compose.onNodeWithText("1 new").assertExists()
        compose.onNodeWithText("Message the platform team").assertExists()

        compose.onNodeWithText("Printer jam").performClick()
        waitForText("Hello there")
        // Opening the thread triggers the read mark without any other action.
        waitForRequest("mutation MarkConversationRead")

        compose.onNodeWithText("Reply").performScrollTo().performTextInput("Thanks")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitForRequest("mutation SendMessage")
        // The reply text must reach the server inside the SendMessage variables as the body field.
        assertTrue(asked.last { "mutation SendMessage" in it }.contains("\"body\":\"Thanks\""))

        compose.onNodeWithText("Close conversation").performClick()
        waitForRequest("mutation SetConversationStatus")
        // Closing sends SetConversationStatus with status CLOSED.
        assertTrue(asked.last { "SetConversationStatus" in it }.contains("\"status\":\"CLOSED\""))
    }

    @Test
    fun withoutTheFeedbackCheckpointThePlatformTeamIsNotOffered() {
        compose.setContent {
            MessagesDialog(MessagesStart.INBOX, null, emptySet(), onDismiss = {}, onReport = { _, _, _, _ -> "" })
        }
        waitForText("Printer jam")
        compose.onNodeWithText("Message the platform team").assertDoesNotExist()
    }

    @Test
    fun feedbackSendsTheScreenAndShownErrorsThroughOnReport() {
        // Filled by onReport with its four arguments in order, so one comparison checks all of
        // them.
        var reported: List<String?>? = null
        compose.setContent {
            MessagesDialog(
                MessagesStart.FEEDBACK,
                FeedbackContext("Orders · Create", listOf("Code: required", "Qty: A whole number.")),
                setOf("FEEDBACK"),
                onDismiss = {},
                onReport = { subject, body, screen, error ->
                    reported = listOf(subject, body, screen, error)
                    "c1"
                },
            )
        }
        compose.onNodeWithText("Screen: Orders · Create").assertExists()
        compose.onNodeWithText("Message").performTextInput("It broke")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        compose.waitUntil(10_000) { reported != null }
        // The subject is fixed to Feedback, the screen is the context's title, and the shown
        // errors are joined with newlines into one string. The id returned by onReport, c1, is
        // then loaded as a thread.
        assertEquals(listOf("Feedback", "It broke", "Orders · Create", "Code: required\nQty: A whole number."), reported)
        // The sent conversation opens as a thread.
        waitForText("Hello there")
    }
}
