/*
 * Checks the cookie rules of SessionJar, one process-wide store that ktor's client consults. set()
 * adds a cookie as if it came from a response to the given URL, and sent() reads back the
 * name-to-value map the jar would attach to a request. Because the store is shared, each test uses
 * hosts no other test touches.
 */
package com.dratetor.gen2.ui.session

import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cookie rules the session rests on: which origin may set a cookie, which requests carry it, and how a server
 * replaces or deletes one. Each test uses hosts of its own, as the jar is one store for the whole process.
 */
@RunWith(RobolectricTestRunner::class)
class SessionJarTest {

    /**
     * addCookie suspends, so each call is run to completion with runBlocking.
     */
    private fun set(url: String, cookie: Cookie) = runBlocking { SessionJar.addCookie(Url(url), cookie) }

    /**
     * associate keeps the last value for a repeated name, so tests that need duplicate names use
     * pairs() instead.
     */
    private fun sent(url: String): Map<String, String> =
        runBlocking { SessionJar.get(Url(url)) }.associate { it.name to it.value }

    @Test
    fun hostOnlyCookiesStayWithTheirHostAndDomainCookiesReachItsSubdomains() {
        set("https://a.shop.test/", Cookie("host", "1"))
        set("https://a.shop.test/", Cookie("domain", "2", domain = ".Shop.test"))
        // The domain ".Shop.test" matches regardless of case and of its leading dot; the host-only
        // cookie stays on a.shop.test.
        assertEquals(mapOf("host" to "1", "domain" to "2"), sent("https://a.shop.test/x"))
        // The domain cookie reaches deeper subdomains and the bare domain, but not
        // "evilshop.test", which only shares a text suffix without a dot boundary.
        assertEquals(mapOf("domain" to "2"), sent("https://b.a.shop.test/"))
        assertEquals(mapOf("domain" to "2"), sent("https://shop.test/"))
        assertEquals(emptyMap<String, String>(), sent("https://evilshop.test/"))
    }

    @Test
    fun aServerCannotSetCookiesForADomainItIsNotPartOf() {
        set("https://a.bank.test/", Cookie("planted", "1", domain = "other.test"))
        set("https://bank.test/", Cookie("planted", "2", domain = "a.bank.test"))
        assertEquals(emptyMap<String, String>(), sent("https://other.test/"))
        assertEquals(emptyMap<String, String>(), sent("https://a.bank.test/"))
        assertNull(SessionJar.value("planted", Url("https://a.bank.test/")))
    }

    @Test
    fun secureCookiesAreNeverSentOverPlainHttp() {
        set("https://secure.test/", Cookie("sid", "s", secure = true))
        set("https://secure.test/", Cookie("theme", "dark"))
        // Over plain http the secure cookie is withheld while the ordinary one is still sent.
        assertEquals(mapOf("theme" to "dark"), sent("http://secure.test/"))
        assertEquals(mapOf("sid" to "s", "theme" to "dark"), sent("https://secure.test/"))
    }

    @Test
    fun pathsMatchWholeSegmentsAndDefaultToTheRequestsDirectory() {
        set("https://paths.test/api/login", Cookie("api", "1", path = "/api"))
        // "/api" matches itself and "/api/rows" but not "/apix", because a path matches only on
        // whole segments.
        assertEquals(mapOf("api" to "1"), sent("https://paths.test/api"))
        assertEquals(mapOf("api" to "1"), sent("https://paths.test/api/rows"))
        assertEquals(emptyMap<String, String>(), sent("https://paths.test/apix"))
        assertEquals(emptyMap<String, String>(), sent("https://paths.test/"))

        // No path, or one not starting with '/', takes the directory of the request path.
        set("https://dirs.test/a/b/c", Cookie("dir", "1"))
        set("https://dirs.test/a/b/c", Cookie("odd", "2", path = "x"))
        assertEquals(mapOf("dir" to "1", "odd" to "2"), sent("https://dirs.test/a/b/z"))
        // "/a/z" is outside /a/b, so neither cookie is sent.
        assertEquals(emptyMap<String, String>(), sent("https://dirs.test/a/z"))
        set("https://dirs.test/top", Cookie("root", "3"))
        assertEquals(mapOf("root" to "3"), sent("https://dirs.test/"))
    }

    @Test
    fun aCookieIsReplacedByNameDomainAndPathAndTheMostSpecificPathWins() {
        set("https://swap.test/", Cookie("t", "old"))
        set("https://swap.test/", Cookie("t", "root"))
        set("https://swap.test/api/x", Cookie("t", "api", path = "/api"))
        // value() picks the cookie whose path matches most specifically: "root" outside /api and
        // "api" inside it.
        assertEquals("root", SessionJar.value("t", Url("https://swap.test/other")))
        assertEquals("api", SessionJar.value("t", Url("https://swap.test/api/rows")))
        // pairs() keeps both same-named cookies that apply, in this order.
        assertEquals(listOf("t" to "root", "t" to "api"), SessionJar.pairs(Url("https://swap.test/api/rows")))
    }

    @Test
    fun expiryDeletesMaxAgeWinsOverExpiresAndValuesPassUnaltered() {
        set("https://expiry.test/", Cookie("sid", "1"))
        set("https://expiry.test/", Cookie("sid", "", maxAge = 0))
        assertEquals(emptyMap<String, String>(), sent("https://expiry.test/"))

        // An Expires one minute in the past drops the "gone" cookie, but on "kept" a Max-Age of
        // 3600 overrides the same past Expires.
        val past = GMTDate(System.currentTimeMillis() - 60_000)
        set("https://expiry.test/", Cookie("gone", "1", expires = past))
        set("https://expiry.test/", Cookie("kept", "a%2Fb=", maxAge = 3600, expires = past))
        // The value keeps its percent sign and "=" exactly as set.
        assertEquals(mapOf("kept" to "a%2Fb="), sent("https://expiry.test/"))
    }
}
