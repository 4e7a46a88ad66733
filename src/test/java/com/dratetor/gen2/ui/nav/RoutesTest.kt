/*
 * Checks the two-way mapping between hash fragments and Route values, and the one-slot holder for
 * links handed to the app at launch. parse and hash are tested case by case and then as a round
 * trip over routes whose names hold spaces, slashes and reserved characters. LaunchLinks is shared
 * across tests, so each test first empties it.
 */
package com.dratetor.gen2.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hash addresses to routes and back, and the deep links handed in at launch. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {

    /**
     * LaunchLinks keeps its held link between tests, so a link left by another test is taken and
     * discarded first.
     */
    @Before
    fun dropAHeldLink() {
        LaunchLinks.take()
    }

    @Test
    fun hashesParseToTheirRoutes() {
        // An empty hash and "#/" both give Home.
        assertEquals(Route.Home, Routes.parse(""))
        assertEquals(Route.Home, Routes.parse("#/"))
        assertEquals(Route.List("Invoice"), Routes.parse("#/Invoice"))
        // Segments are percent-decoded, so "%20" becomes a space.
        assertEquals(Route.List("My Entity"), Routes.parse("#/My%20Entity"))
        assertEquals(Route.Row("Invoice", null), Routes.parse("#/Invoice/new"))
        // "%2F" decodes to a slash inside the id, which shows the path is split before it is
        // decoded.
        assertEquals(Route.Row("Invoice", "a/b"), Routes.parse("#/Invoice/a%2Fb"))
        assertEquals(Route.Screen("Orders"), Routes.parse("#/screen/Orders"))
        // A screen or menu prefix without a name falls back to Home instead of failing.
        assertEquals(Route.Home, Routes.parse("#/screen"))
        assertEquals(Route.ScreenRow("Orders", "p1"), Routes.parse("#/screen/Orders/p1"))
        assertEquals(
            Route.ScreenRow("Orders", null, from = "Customer", fromId = "c1"),
            Routes.parse("#/screen/Orders/new?from=Customer&fromId=c1"),
        )
        // A parent needs both halves; one alone is a plain new row.
        assertEquals(Route.ScreenRow("Orders", null), Routes.parse("#/screen/Orders/new?from=Customer"))
        // A "menu" segment maps to a Group route named by the next segment.
        assertEquals(Route.Group("Sales"), Routes.parse("#/menu/Sales"))
        assertEquals(Route.Home, Routes.parse("#/menu"))
        // "legal" with no second segment gives Legal(null).
        assertEquals(Route.Legal(null), Routes.parse("#/legal"))
        assertEquals(Route.Legal("terms"), Routes.parse("#/legal/terms"))
    }

    @Test
    fun accountLinksKeepTheirDecodedParametersAndUnknownNamesFallBackToSignIn() {
        assertEquals(
            Route.Account("reset", mapOf("email" to "a+b@x.test", "code" to "12")),
            Routes.parse("#/reset?email=a%2Bb%40x.test&code=12"),
        )
        // '+' is a space, and an encoded '&' stays inside its value.
        assertEquals(
            Route.Account("accept-invite", mapOf("name" to "J Doe", "q" to "a&b")),
            Routes.parse("#/accept-invite?name=J+Doe&q=a%26b"),
        )
        // An unknown account name becomes "signin" and keeps its query parameters.
        assertEquals(Route.Account("signin", mapOf("x" to "1")), Routes.parse("#/whatever?x=1"))
        // A parameter that was never given reads as an empty string, not null.
        assertEquals("", Route.Account("verify").param("email"))
    }

    @Test
    fun everyRouteSurvivesTheRoundTripThroughItsHash() {
        val routes = listOf(
            Route.Home,
            Route.Legal(null),
            Route.Legal("privacy notice"),
            Route.List("Invoice Line"),
            Route.Row("Invoice", null),
            Route.Row("Invoice", "x/y?z"),
            Route.Screen("Orders & Returns"),
            Route.ScreenRow("Orders", "p#1"),
            Route.ScreenRow("Orders", null, from = "Customer", fromId = "c/1"),
            Route.Group("Sales"),
            Route.Account("confirm-email", mapOf("account" to "a&b=c", "code" to "1 2")),
        )
        // Each route must parse back equal to itself from its own hash, which proves that hash()
        // escapes every character parse() treats as special.
        for (route in routes) assertEquals(route, Routes.parse(Routes.hash(route)))
        // A row with no id is written with "new", and a Legal route with no name is written with
        // no second segment.
        assertEquals("#/Invoice/new", Routes.hash(Route.Row("Invoice", null)))
        assertEquals("#/legal", Routes.hash(Route.Legal(null)))
        // A parent is only written for a new row.
        assertEquals("#/screen/O/p", Routes.hash(Route.ScreenRow("O", "p", from = "C", fromId = "c")))
    }

    @Test
    fun aLaunchLinkIsHeldForOneTakeUntilSomeoneListens() {
        // Offering two links before anyone takes one keeps only the second.
        LaunchLinks.offer("app://open#/Invoice/1")
        LaunchLinks.offer("app://open#/Invoice/2")
        // One slot: the later link replaces the earlier, and taking it empties the slot.
        assertEquals("#/Invoice/2", LaunchLinks.take())
        assertNull(LaunchLinks.take())
        // Links without a fragment carry no route.
        LaunchLinks.offer("app://open")
        // A fragment that is empty after the '#' counts as no link.
        LaunchLinks.offer("app://open#")
        assertNull(LaunchLinks.take())

        val heard = mutableListOf<String>()
        // While a listener is registered, offered links go to it and the slot stays empty;
        // listen() returns the function that unregisters it.
        val stop = LaunchLinks.listen { heard += it }
        // Only the first '#' starts the fragment, so "x#/a#b" yields "#/a#b".
        LaunchLinks.offer("x#/a#b")
        assertEquals(listOf("#/a#b"), heard)
        assertNull(LaunchLinks.take())
        // After stop(), links are held again for take() instead of being delivered.
        stop()
        LaunchLinks.offer("x#/menu/Sales")
        assertEquals(listOf("#/a#b"), heard)
        assertEquals(Route.Group("Sales"), LaunchLinks.take()?.let(Routes::parse))
    }
}
