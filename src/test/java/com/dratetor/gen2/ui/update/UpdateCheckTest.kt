/*
 * These tests start a local HTTP server on a free port and point DeviceServer.launchOverride at
 * it, so AppUpdates fetches /downloads/latest.json from there. The handler counts each request and
 * answers with whatever status and body the test last set. compareVersions, parseLatestVersions
 * and judgeUpdate are called directly, while AppUpdates is checked against the live server. Setup
 * must run before a check, and teardown clears the override so later tests do not reach a stopped
 * server.
 */
package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.SessionSignals
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check: the server's minimum and latest versions judged against the running app's version. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private lateinit var server: HttpServer
    private var status = 200
    private var body = ""
    private var requests = 0
    private val scope = CoroutineScope(Job())
    private val http = HttpClient(OkHttp)

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/downloads/latest.json") { exchange ->
            requests++
            val bytes = body.toByteArray()
            // In the JDK server a length of -1 means no response body, so an empty body sends -1
            // and a non-empty body sends its byte count.
            exchange.sendResponseHeaders(status, bytes.size.toLong().coerceAtLeast(1).takeIf { bytes.isNotEmpty() } ?: -1)
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Port 0 in the bind lets the system choose the port, so the real one is read back here.
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stop() {
        scope.cancel()
        http.close()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    @Test
    fun versionsCompareByTheirNumbersPartByPart() {
        assertTrue(compareVersions("1.2.10", "1.2.9") > 0)
        assertTrue(compareVersions("0.1.0", "0.2") < 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        // Missing trailing parts count as equal, and the test expects surrounding spaces and the
        // "x" part to compare like "2.0".
        assertEquals(0, compareVersions(" 2.x ", "2.0"))
    }

    @Test
    fun latestVersionsDropBlankMinimumsAndNonTextEntries() {
        val parsed = parseLatestVersions("""{"minimum":" ","latest":{"app.apk":"1.4","other":null,"odd":{"a":1}}}""")
        assertNull(parsed.minimum)
        assertEquals(mapOf("app.apk" to "1.4"), parsed.installers)
        // An empty object gives no minimum and no installers.
        assertEquals(LatestVersions(null, emptyMap()), parseLatestVersions("{}"))
    }

    @Test
    fun anUpdateIsRequiredBelowTheMinimumAndOfferedOnlyWhenNewerForThisInstaller() {
        val latest = LatestVersions(minimum = "0.2", installers = mapOf("app.apk" to "0.3", "app.msi" to "9.0"))
        val verdict = judgeUpdate("0.1.0", "app.apk", latest)
        assertTrue(verdict.required)
        assertEquals("0.3", verdict.available)
        assertEquals("0.2", verdict.minimum)
        // At the minimum itself nothing is required; an equal version is not offered.
        val current = judgeUpdate("0.3.0", "app.apk", latest)
        assertFalse(current.required)
        assertNull(current.available)
        // Another platform's installer is never offered.
        assertNull(judgeUpdate("0.1.0", "none.bin", latest).available)
        // With no installer name, no entry matches and nothing is offered.
        assertNull(judgeUpdate("0.1.0", null, latest).available)
    }

    @Test
    fun aCheckAgainstTheServerSetsTheVerdictAndAFailedOneKeepsIt() = runBlocking {
        body = """{"minimum":"0.2.0","latest":{"app.apk":"0.2.1"}}"""
        val updates = AppUpdates(http, SessionSignals(), scope, current = "0.1.0", installer = "app.apk")
        updates.check()
        val verdict = updates.updates.value
        assertTrue(verdict.required)
        assertEquals("0.2.1", verdict.available)
        // The download link is the server base joined with the installer name.
        assertTrue(verdict.download!!.endsWith("/downloads/app.apk"))

        status = 500
        body = """{"minimum":"0.0.1"}"""
        updates.check()
        // A 500 reply leaves the earlier verdict in place, even though its body names a lower
        // minimum.
        assertEquals(verdict, updates.updates.value)
    }

    @Test
    fun withoutAVersionToCompareNothingIsAsked() = runBlocking {
        val updates = AppUpdates(http, SessionSignals(), scope, current = null, installer = "app.apk")
        updates.check()
        // Without a current version the check returns before any request, so the counter stays 0.
        assertEquals(0, requests)
        assertFalse(updates.updates.value.required)
    }
}
