/*
 * Tests the platform layer that the app's jobs run on, with a Robolectric activity attached to
 * AndroidHost before each test and detached after it. The tests cover percent encoding and
 * decoding, text kept in the app's shared preferences, and the order in which DeviceServer picks
 * its address. They also cover links, saved files and picked documents handed to the system, first
 * through the attached activity and then, once it is detached, through the application context.
 * Shortcut and badge checks follow the device qualifiers, and the tests confirm that Enter-release
 * listeners hook the window once.
 */
package com.dratetor.gen2.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.dratetor.gen2.ui.platform.AndroidHost
import com.dratetor.gen2.ui.platform.dealtBadgesHidden
import com.dratetor.gen2.ui.platform.hasFinePointer
import com.dratetor.gen2.ui.platform.keyboardShortcutsOffered
import com.dratetor.gen2.ui.platform.onEnterReleased
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.platform.pickFile
import com.dratetor.gen2.ui.platform.saveFile
import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The platform layer under the app's jobs: the cookie and query encoding that the session's CSRF token and server
 * routes rest on, stored settings and the server address, and handing links and files to the system.
 */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {

    private lateinit var activity: ComponentActivity

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The platform functions use the attached activity to start intents and receive results.
        // Several tests detach it partway through to reach the fallback path.
        AndroidHost.attach(activity)
    }

    @After
    fun detach() {
        AndroidHost.detach(activity)
    }

    @Test
    fun percentEncodingKeepsUnreservedAndEscapesTheRestAsUtf8() {
        // Unreserved characters (letters, digits, - _ . ~) stay as they are. Every other character
        // becomes its UTF-8 bytes as %XX; é, for example, gives %C3%A9.
        assertEquals("a-Z_0.~9", percentEncoded("a-Z_0.~9"))
        assertEquals("%20%2F%0A%C3%A9", percentEncoded(" /\né"))
        assertEquals("x /\né=%", percentDecoded(percentEncoded("x /\né=%")))
    }

    @Test
    fun percentDecodingKeepsAPercentWithoutTwoHexDigits() {
        // A % with no two hex digits after it is kept as it is, so "%zz%4" survives unchanged.
        assertEquals("100%", percentDecoded("100%"))
        assertEquals("%zz%4", percentDecoded("%zz%4"))
        // %2B decodes to a plus sign.
        assertEquals("a+b", percentDecoded("a%2Bb"))
    }

    @Test
    fun storedTextLivesInTheAppsSettingsAndNullRemovesIt() {
        storeText("k", "v")
        assertEquals("v", storedText("k"))
        // The value must also appear under the same key in the "botl" preferences, which shows
        // where storeText keeps it.
        val settings = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("botl", Context.MODE_PRIVATE)
        assertEquals("v", settings.getString("k", null))
        // Storing null removes the key, and a key that was never stored also reads as null.
        storeText("k", null)
        assertNull(storedText("k"))
        assertNull(storedText("never stored"))
    }

    @Test
    fun theServerAddressIsTheStoredSettingOnlyWhileOfferedThenTheLaunchAddressThenTheBuiltOne() {
        val offered = DeviceServer.offered
        val launch = DeviceServer.launchOverride
        // DeviceServer holds global state that other tests share, so its fields are restored in
        // finally even when an assertion fails.
        try {
            DeviceServer.offered = false
            DeviceServer.launchOverride = null
            DeviceServer.set("  my.host.test:8080 ")
            // The order is: the stored setting while offered, then the launch override, then
            // BUILD_SERVER.
            assertEquals(BUILD_SERVER, DeviceServer.address)
            DeviceServer.launchOverride = "http://launch.test"
            // The launch override also gains a trailing slash.
            assertEquals("http://launch.test/", DeviceServer.address)
            DeviceServer.offered = true
            assertEquals("https://my.host.test:8080/", DeviceServer.address)
            assertEquals("https://my.host.test:8080/", storedText("botl.server"))
            // Blank input clears the setting rather than storing an empty address.
            DeviceServer.set(" ")
            assertNull(storedText("botl.server"))
            // Once the setting is cleared, the address falls back to the launch override.
            assertEquals("http://launch.test/", DeviceServer.address)
            // A trailing slash that is already present is not doubled, so appending "graphql"
            // gives a clean path.
            assertEquals("https://my.host.test:8080/graphql", DeviceServer.normalised("my.host.test:8080/") + "graphql")
        } finally {
            DeviceServer.offered = offered
            DeviceServer.launchOverride = launch
        }
    }

    @Test
    fun aLinkOpensThroughTheSystemFromTheActivityOrElseInANewTask() {
        openWindow("mailto:help@mail.test?subject=Hi")
        // With an activity attached, the link is started from that activity as ACTION_VIEW.
        val viewed = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewed.action)
        assertEquals(Uri.parse("mailto:help@mail.test?subject=Hi"), viewed.data)

        AndroidHost.detach(activity)
        openWindow("https://home.test/")
        val fromApp = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Uri.parse("https://home.test/"), fromApp.data)
        // Without an activity the intent goes through the application context. Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApp.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun aSavedFileGoesWhereTheUserChoosesOrElseToTheAppsDownloads() {
        saveFile("rows.csv", "text/csv", "a,b".toByteArray())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("text/csv", request.intent.type)
        assertEquals("rows.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://documents.test/chosen.csv")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(chosen, written)
        // The bytes are written only after the document picker returns a URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("a,b", written.toString())

        AndroidHost.detach(activity)
        saveFile("report.pdf", "application/pdf", byteArrayOf(1, 2, 3))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With no activity, the file is written to the app's external Downloads folder, or to
        // filesDir when that folder is unavailable.
        val kept = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "report.pdf")
        assertArrayEquals(byteArrayOf(1, 2, 3), kept.readBytes())
    }

    @Test
    fun aPickedDocumentComesBackWithItsNameAndBytesAndACancelGivesNothing() {
        // The Unconfined dispatcher runs pickFile on this thread until it first suspends. Idling
        // the main looper then lets the picker intent be started.
        val picked = CoroutineScope(Dispatchers.Unconfined).async { pickFile(".csv,text/csv") }
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The accept list ".csv,text/csv" must yield text/csv as the last MIME type extra.
        assertEquals("text/csv", request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.last())
        val document = Uri.parse("content://documents.test/rows.csv")
        shadowOf(activity.contentResolver).registerInputStream(document, ByteArrayInputStream("a,b".toByteArray()))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        shadowOf(Looper.getMainLooper()).idle()
        // withTimeout makes a result that never arrives fail the test after 5 seconds instead of
        // hanging it.
        val file = runBlocking { withTimeout(5_000) { picked.await() } }!!
        assertEquals("rows.csv", file.name)
        assertEquals("a,b", file.bytes.decodeToString())

        val cancelled = CoroutineScope(Dispatchers.Unconfined).async { pickFile(".csv") }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled picker resumes the caller with null.
        assertNull(runBlocking { withTimeout(5_000) { cancelled.await() } })
    }

    @Test
    fun shortcutsAreOfferedWithAHardwareKeyboardAndDealtBadgesHideOnAFingerScreen() {
        // Touch and keyboard qualifiers decide both flags: fingers and no keys hide shortcuts and
        // badges, while no touch and a qwerty keyboard do the opposite.
        RuntimeEnvironment.setQualifiers("+finger-nokeys")
        assertFalse(keyboardShortcutsOffered())
        assertTrue(dealtBadgesHidden())
        RuntimeEnvironment.setQualifiers("+notouch-qwerty")
        assertTrue(keyboardShortcutsOffered())
        assertFalse(dealtBadgesHidden())
        // No mouse is connected to the test device.
        assertFalse(hasFinePointer())
    }

    @Test
    fun anEnterReleaseAnywhereInTheWindowIsHeardUntilUnregistered() {
        var released = 0
        val stop = onEnterReleased { released++ }
        val window = activity.window.callback
        // Of these three events only one may be heard: a key down does not count, and neither does
        // a release of another key.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_ENTER))
        assertEquals(1, released)
        // A second listener does not wrap the window twice.
        val other = onEnterReleased { released += 10 }
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // One Enter release reaches both listeners, adding 1 and 10, for a total of 12. This shows
        // the window callback dispatches to each listener once.
        assertEquals(12, released)
        stop()
        other()
        // After both unregister calls a release changes nothing, so the count stays at 12.
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(12, released)
    }
}
