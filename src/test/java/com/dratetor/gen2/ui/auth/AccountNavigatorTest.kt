/*
 * Drives AccountNavigator inside a Robolectric activity attached to AndroidHost, with DeviceServer
 * pointed at a fixed base so that links to the web client can be checked as plain strings.
 * LaunchLinks is shared by every test, so setup drains it and the listening test drains it again
 * before it ends. Screens the shell draws change the navigator's route and back stack. Any other
 * screen leaves both untouched and starts an ACTION_VIEW intent instead.
 */
package com.dratetor.gen2.ui.auth

import android.content.Intent
import androidx.activity.ComponentActivity
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.nav.LaunchLinks
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.AndroidHost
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
 * The account shell's navigation on a phone (no address bar): a back stack of account and legal
 * screens, launch links followed while it listens, and every other screen sent to the web client.
 */
@RunWith(RobolectricTestRunner::class)
class AccountNavigatorTest {

    private lateinit var activity: ComponentActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidHost.attach(activity)
        // The base that web-client links are built on; the billing test expects it at the front of
        // the opened link.
        DeviceServer.launchOverride = "http://127.0.0.1:9/"
        // A link left over from another test must not pick the first screen here.
        LaunchLinks.take()
    }

    @After
    fun stop() {
        // Cleared so the override does not reach other test classes.
        DeviceServer.launchOverride = null
    }

    @Test
    fun startsAtSignInOrAtTheWaitingLink() {
        assertEquals(Route.Account("signin"), AccountNavigator(null).route)
        LaunchLinks.offer("https://app.example/botl/#/reset?email=ann%40acme.example")
        // The fragment after "#/" gives the screen name, and its query gives the params, with %40
        // decoded to @.
        assertEquals(Route.Account("reset", mapOf("email" to "ann@acme.example")), AccountNavigator(null).route)
        // The link is taken once.
        assertEquals(Route.Account("signin"), AccountNavigator(null).route)
    }

    @Test
    fun goAndBackWalkTheStackAndNeverEmptyIt() {
        val navigator = AccountNavigator(null)
        assertFalse(navigator.canGoBack)
        navigator.go(Route.Account("forgot"))
        navigator.go(Route.Account("reset", mapOf("email" to "ann@acme.example")))
        assertEquals("ann@acme.example", (navigator.route as Route.Account).param("email"))
        navigator.back()
        assertEquals(Route.Account("forgot"), navigator.route)
        // The second back is already at sign-in with nothing beneath it, so the route stays on
        // sign-in.
        navigator.back()
        navigator.back()
        assertEquals(Route.Account("signin"), navigator.route)
        assertFalse(navigator.canGoBack)
    }

    @Test
    fun legalPagesOpenInTheShellAndNullMeansTheList() {
        val navigator = AccountNavigator(null)
        navigator.openLegal("terms")
        assertEquals(Route.Legal("terms"), navigator.route)
        navigator.openLegal(null)
        assertEquals(Route.Legal(null), navigator.route)
        // No activity was started, so legal pages stay inside the shell.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun accountScreensTheAppDoesNotDrawOpenOnTheWebClient() {
        val navigator = AccountNavigator(null)
        navigator.go(Route.Account("billing", mapOf("plan" to "pro")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The route name and params are written back into a fragment under botl on the overridden
        // base.
        assertEquals("http://127.0.0.1:9/botl/#/billing?plan=pro", intent.dataString)
        // The navigator neither moved nor gained a back entry for the screen it handed off.
        assertEquals(Route.Account("signin"), navigator.route)
        assertFalse(navigator.canGoBack)
    }

    @Test
    fun aLinkArrivingWhileListeningIsFollowedUntilStopped() {
        val navigator = AccountNavigator(null)
        val stop = navigator.listen()
        // Only the part after "#" matters. The route follows the offer with no further call on the
        // navigator.
        LaunchLinks.offer("x#/confirm-email?account=P1")
        assertEquals(Route.Account("confirm-email", mapOf("account" to "P1")), navigator.route)
        // listen returns the function that stops listening, and offers made after it leave the
        // route alone.
        stop()
        LaunchLinks.offer("x#/forgot")
        assertEquals(Route.Account("confirm-email", mapOf("account" to "P1")), navigator.route)
        // Drains the link offered after stopping, so it cannot choose the first screen of a later
        // test.
        LaunchLinks.take()
    }
}
