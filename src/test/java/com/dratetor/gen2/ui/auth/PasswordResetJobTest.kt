/*
 * Runs the forgotten-password screens end to end under a Compose test rule against a local JDK
 * HttpServer that gives fixed answers for the forgot and reset paths. The rules are chained so
 * that the host activity is registered with Robolectric's package manager before the compose rule
 * launches it. The screens get their HttpClient, AuthApi and LegalLibrary through a Koin module
 * built inside setContent, and move between screens through a real AccountNavigator. The test
 * types into fields found by content description, clicks by text, and then checks both the
 * navigator's route and the JSON bodies the server recorded.
 */
package com.dratetor.gen2.ui.auth

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.AndroidHost
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.koin.compose.KoinApplication
import org.koin.dsl.koinConfiguration
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The forgotten-password job through its screens against a local HTTP answer: the address asks
 * for a code and carries on to the reset screen, which sets the new password and returns to
 * sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordResetJobTest {

    /** The host activity the compose rule starts; the app's manifest does not declare it. */
    private val declared = TestRule { base, _ ->
        object : Statement() {
            // Registers ComponentActivity with the shadow package manager, then runs the wrapped
            // statement.
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    /**
     * Not a rule by itself; it runs only through the chain below.
     */
    val compose = createComposeRule()

    /**
     * declared is the outer rule, so the activity is registered before the compose rule tries to
     * start it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(declared).around(compose)

    /** Each request as "path body". */
    private val seen = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var http: HttpClient

    @Before
    fun start() {
        // AndroidHost gets its own built activity, separate from the one the compose rule starts.
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            // Each request is recorded as path and body under the lock on seen, because the
            // handler runs on the server's thread.
            synchronized(seen) { seen += "$path ${exchange.requestBody.readBytes().decodeToString()}" }
            // Fixed answers: both known paths succeed, and any other path gets a 404 envelope.
            val (status, text) = when (path) {
                "api/auth/password/forgot" -> 200 to """{"message":"If an account uses that address, we sent it a code.","next":"NONE"}"""
                "api/auth/password/reset" -> 200 to """{"message":"Your password is changed.","next":"SIGN_IN"}"""
                else -> 404 to """{"message":"No such path","next":"NONE"}"""
            }
            val bytes = text.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
        http = createHttpClient(SessionSignals(), RequestActivity())
    }

    @After
    fun stop() {
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    /**
     * Returns the parsed JSON bodies sent to path. The trailing space keeps one path from matching
     * a longer one that begins with it.
     */
    private fun sent(path: String) = synchronized(seen) {
        seen.filter { it.startsWith("$path ") }.map { Json.parseToJsonElement(it.substringAfter("$path ")).jsonObject }
    }

    /**
     * Requiring a set-text action picks the editable field rather than any other node with the
     * same description.
     */
    private fun field(label: String) = compose.onNode(hasContentDescription(label) and hasSetTextAction())

    @Test
    fun aCodeByEmailThenANewPasswordEndsAtSignIn() {
        val navigator = AccountNavigator(null)
        navigator.go(Route.Account("forgot"))
        // The route is read once here, and anything that is not an account route falls back to
        // sign-in.
        compose.setContent {
            KoinApplication(configuration = koinConfiguration {
                modules(module {
                    single { http }
                    single { AuthApi(get()) }
                    single { LegalLibrary(get()) }
                })
            }) {
                AccountScreens(navigator.route as? Route.Account ?: Route.Account("signin"), navigator)
            }
        }

        // The spaces around the address are typed on purpose; the recorded request shows them
        // trimmed.
        field("Email address").performTextInput(" ann@acme.example ")
        compose.onNodeWithText("Send reset code").performScrollTo().performClick()
        // Sending the code moves the navigator to the reset screen, with the trimmed address as
        // its email param.
        compose.waitUntil(5_000) { navigator.route == Route.Account("reset", mapOf("email" to "ann@acme.example")) }
        assertEquals("ann@acme.example", sent("api/auth/password/forgot").single()["email"]?.jsonPrimitive?.content)

        // The reset screen starts with the address; another code can be asked for in place. The
        // card scrolls on a small screen, so each control is brought into view first.
        compose.onNodeWithText("Send me another code").performScrollTo().performClick()
        // Asking again posts a second forgot request from the reset screen without leaving it.
        compose.waitUntil(5_000) { sent("api/auth/password/forgot").size == 2 }
        // The server's message appears on the screen once the second request is answered.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithTextCount("If an account uses that address, we sent it a code.") > 0
        }

        // Scrolled into view first, since the card can extend past a small screen.
        field("Reset code").performScrollTo().performTextInput("123456")
        field("New password").performScrollTo().performTextInput("a much longer password")
        compose.onNodeWithText("Change password").performScrollTo().performClick()
        // A successful change returns the navigator to sign-in.
        compose.waitUntil(5_000) { navigator.route == Route.Account("signin") }
        // Exactly one reset request was sent, carrying the address from the first screen, the
        // typed code and the new password.
        val reset = sent("api/auth/password/reset").single()
        assertEquals("ann@acme.example", reset["email"]?.jsonPrimitive?.content)
        assertEquals("123456", reset["code"]?.jsonPrimitive?.content)
        assertEquals("a much longer password", reset["newPassword"]?.jsonPrimitive?.content)
    }

    /** How many nodes show [text] just now. */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
}
