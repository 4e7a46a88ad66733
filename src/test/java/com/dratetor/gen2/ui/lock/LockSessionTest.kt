/*
 * Tests the lock screen's session timing and the LockViewModel steps that talk to the server. A
 * local HttpServer on a free port answers the auth paths, and DeviceServer.launchOverride points
 * the client at it. Each request path is recorded so a test can wait for a call to arrive. The
 * view model's work finishes on server threads and the main looper. settle therefore idles the
 * looper until the expected state appears. A test fails if that takes more than ten seconds.
 */
package com.dratetor.gen2.ui.lock

import android.os.Looper
import androidx.activity.ComponentActivity
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.platform.AndroidHost
import com.dratetor.gen2.ui.platform.storeText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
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

/** The lock screen's clock (countdown text, expiry across instances) and its unlock, expiry and sign-out steps. */
@RunWith(RobolectricTestRunner::class)
class LockSessionTest {

    /**
     * Created fresh for each test in start and stopped in stop, so no test sees another's server.
     */
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private val paths = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Changed by a test before it calls unlock, so the same handler can refuse, end the session or
     * accept.
     */
    private var unlockAnswer = 200 to """{"message":"","next":"NONE"}"""
    /**
     * Cancelled in stop, which ends any SessionStore work still running for this test.
     */
    private val scope = CoroutineScope(Job())

    @Before
    fun start() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Port 0 lets the system pick a free port, which launchOverride then reads from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            paths += path
            // Paths other than unlock and session, such as signout, get a plain 200 so those steps
            // succeed.
            val (status, body) = when (path) {
                "/api/auth/unlock" -> unlockAnswer
                "/api/auth/session" -> 200 to """{"authenticated":true,"username":"ada","locked":false}"""
                else -> 200 to """{"message":"","next":"NONE"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        DeviceServer.launchOverride = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stop() {
        scope.cancel()
        server.stop(0)
        DeviceServer.launchOverride = null
    }

    private fun viewModel(): LockViewModel {
        val http = createHttpClient(SessionSignals(), RequestActivity())
        // Each view model gets its own client and signals, with no channel and no biometrics.
        return LockViewModel(SessionStore(AuthApi(http), SessionSignals(), scope, channel = null), biometrics = null)
    }

    /** Runs the main looper until [done] holds; the server answers on other threads. */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Checked once more after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done())
    }

    @Test
    fun timeLeftReadsMinutesAndSecondsRoundedUpWithHoursPastAnHour() {
        // The time is rounded up to whole seconds: 1 ms shows as 00:01, and 1_798_001 ms becomes
        // 1799 s, or 29:59. Negative values show 00:00. 3_661_000 ms is 3661 s and switches to the
        // hour form 1:01:01.
        assertEquals("00:01", SessionClock.formatLeft(1))
        assertEquals("00:00", SessionClock.formatLeft(-5_000))
        assertEquals("05:00", SessionClock.formatLeft(300_000))
        assertEquals("29:59", SessionClock.formatLeft(1_798_001))
        assertEquals("1:01:01", SessionClock.formatLeft(3_661_000))
    }

    @Test
    fun theSessionExpiresThirtyMinutesAfterTheLatestContactOfAnyInstance() {
        SessionClock.touched()
        val own = SessionClock.expiresAt()
        // The range leaves a minute of slack for time spent between touched and the check.
        assertTrue(own - nowMillis() in 29 * 60_000L..30 * 60_000L)
        // Another instance's later contact, found in storage, pushes the expiry out.
        val later = nowMillis() + 10 * 60_000L
        storeText("dratetor.session.lastContact", later.toString())
        // The stored value is ten minutes ahead of this instance's contact, so it wins, and expiry
        // is that time plus 30 minutes.
        assertEquals(later + 30 * 60_000L, SessionClock.expiresAt())
        // An unreadable stored value leaves this instance's own contact in charge.
        storeText("dratetor.session.lastContact", "soon")
        assertEquals(own, SessionClock.expiresAt())
    }

    @Test
    fun aRefusedPasswordShowsTheMessageAndAnEndedSessionLeadsBackToSignIn() {
        val lock = viewModel()
        lock.onPassword("wrong")
        unlockAnswer = 401 to """{"message":"That password is not right.","next":"NONE"}"""
        lock.unlock()
        settle { !lock.uiState.value.busy }
        assertEquals("That password is not right.", lock.uiState.value.message)
        // Whether the server refuses the password or ends the session, the typed password is
        // cleared. The outcome decides whether the text lands in message or in ended.
        assertEquals("", lock.uiState.value.password)
        assertNull(lock.uiState.value.ended)

        lock.onPassword("again")
        unlockAnswer = 401 to """{"message":"Your session has ended.","next":"SIGN_IN"}"""
        lock.unlock()
        settle { !lock.uiState.value.busy }
        assertEquals("Your session has ended.", lock.uiState.value.ended)
        assertNull(lock.uiState.value.message)
    }

    @Test
    fun anAcceptedPasswordClearsTheForm() {
        val lock = viewModel()
        // Nothing is sent without a password.
        lock.unlock()
        // Unlocking with an empty password returns without going busy.
        assertFalse(lock.uiState.value.busy)
        lock.onPassword("right")
        lock.unlock()
        settle { "/api/auth/session" in paths && !lock.uiState.value.busy }
        // Success resets the whole state to its defaults. The wait also needs the session request,
        // which follows the unlock.
        assertEquals(LockUiState(), lock.uiState.value)
        assertTrue("/api/auth/unlock" in paths)
    }

    @Test
    fun anExpiredCountdownEndsTheSessionAndSigningOutAsksTheServer() {
        val lock = viewModel()
        lock.onPassword("half typed")
        lock.onExpired()
        // Expiry needs no server call. It sets ended straight away, with text naming the timeout
        // in minutes, and wipes the half-typed password.
        assertTrue(lock.uiState.value.ended!!.contains("${SessionClock.TIMEOUT_MINUTES} minutes"))
        assertEquals("", lock.uiState.value.password)

        // "Not you? Sign out" asks first; Cancel stays; the confirmed one signs out.
        lock.leave()
        assertTrue(lock.uiState.value.leaving)
        stayFromForm(lock)()
        assertFalse(lock.uiState.value.leaving)
        signOutFromForm(lock)()
        // The state goes back to its defaults only after the signout request has reached the
        // server.
        settle { "/api/auth/signout" in paths && lock.uiState.value == LockUiState() }
    }
}
