package com.dratetor.gen2.android

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dratetor.gen2.standin.StandInServer
import com.dratetor.gen2.ui.session.SessionJar
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext

/**
 * Starts the stand-in server on a free port and points the app's own stored server setting
 * (`botl.server`, which DeviceServer reads in debug builds) at it, before the activity starts.
 */
class StandInRule(private val port: Int = 0) : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        forgetLastTest()
        server = StandInServer.start(port = port)
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("botl", Context.MODE_PRIVATE)
            .edit().putString("botl.server", server.url).commit()
    }

    override fun after() {
        server.stop()
        // App() starts Koin for its composition; the next test starts it again.
        GlobalContext.stopKoin()
    }
}

/**
 * Clears what the app keeps process-wide and this JVM would carry from one test into the next: the
 * cookie jar (every stand-in is 127.0.0.1, whatever its port, so a last test's session cookie would
 * go to a fresh stand-in and earn a 401) and the held launch link and listeners of finished activities.
 */
private fun forgetLastTest() {
    SessionJar::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, emptyList<Any>())
    val links = Class.forName("com.dratetor.gen2.ui.nav.LaunchLinks")
    links.getDeclaredField("waiting").apply { isAccessible = true }.set(null, null)
    (links.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
}

/** Waits (the network included) until a node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = false, millis: Long = 30_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Signs in on the sign-in screen with a seeded account of the stand-in server. */
fun AndroidComposeTestRule<*, *>.signIn(email: String, password: String) {
    waitFor("Email address")
    onNode(hasSetTextAction() and hasText("Email address")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
    // The card is taller than a phone's screen, so the button is scrolled to first.
    onAllNodes(hasText("Sign in") and hasClickAction()).onFirst().performScrollTo().performClick()
}

/** Clicks the node showing [text] that lies on screen: a closed drawer keeps its nodes off to the left. */
fun AndroidComposeTestRule<*, *>.clickShown(text: String, substring: Boolean = false) {
    val shown = onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes()
        .first { it.boundsInRoot.left >= 0f && it.boundsInRoot.width > 0f }
    onNode(SemanticsMatcher("node ${shown.id}") { it.id == shown.id }).performClick()
}
