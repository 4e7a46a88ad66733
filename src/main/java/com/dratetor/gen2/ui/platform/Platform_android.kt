package com.dratetor.gen2.ui.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.InputDevice
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.AppIdentity
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.Routes
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** The app's own settings file; every stored text lives in it under its key. */
private const val PREFERENCES = "botl"

/** The text stored under [key], or null when none is. */
fun storedText(key: String): String? =
    AndroidHost.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

/** Stores [value] under [key]; null removes the key. */
fun storeText(key: String, value: String?) {
    val editor = AndroidHost.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
    // apply() updates the in-memory copy at once and writes to disk in the background, so a read
    // right after sees the new value.
    if (value == null) editor.remove(key) else editor.putString(key, value)
    editor.apply()
}

/** Opens [url] outside the app: the browser, the mail app for `mailto:`, or whatever handles it. */
fun openWindow(url: String) {
    val activity = AndroidHost.activity
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Started from the application context when no activity is attached, which needs a task of
    // its own.
    if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        (activity ?: AndroidHost.context).startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Nothing on the device opens this kind of link; like a refused pop-up, nothing opens.
    }
}

/** Opens the product's home page at [url]; on a phone that is the browser, as for [openWindow]. */
fun openHomePage(url: String) = openWindow(url)

/**
 * Whether the app draws [route] itself in its account shell. The app draws every account screen
 * [Routes] knows and the legal pages; anything else belongs to the web client.
 */
fun drawsAccountScreen(route: Route): Boolean =
    (route is Route.Account && route.name in Routes.ACCOUNT_SCREENS) || route is Route.Legal

/** A phone app has no address bar: routes live in the app's own back stack. */
fun addressBar(): AddressBar? = null

/** Only browser tabs share a lock state with each other; an app has no such channel. */
fun lockChannel(): LockChannel? = null

/**
 * A page unload is a browser event; an app's process is not unloaded under an open form the same
 * way, so there is nothing to ask. The returned function, for symmetry with where there is, has
 * nothing to remove.
 */
fun askBeforeUnload(@Suppress("UNUSED_PARAMETER") unsaved: () -> Boolean): () -> Unit = {}

/** Runs [onBack] on the system back gesture or button while [enabled]. */
@Composable
fun SystemBack(enabled: Boolean, onBack: () -> Unit) = BackHandler(enabled, onBack)

/** The installer this build is shipped as under the server's `downloads/`: the app's package file. */
fun installerName(): String? = "${AppIdentity.MACHINE_NAME}.apk"

/** Whether a mouse or similar precise pointer is connected. */
fun hasFinePointer(): Boolean =
    InputDevice.getDeviceIds().any { InputDevice.getDevice(it)?.supportsSource(InputDevice.SOURCE_MOUSE) == true }

/**
 * Whether the badges of keys dealt out in order stay hidden: on a finger-driven touch screen they
 * are noise, while fixed keys and actions keep their badges.
 */
fun dealtBadgesHidden(): Boolean =
    AndroidHost.context.resources.configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER

/**
 * Whether keyboard shortcuts are offered: only with a hardware keyboard. Attaching one changes the
 * configuration, which recreates the activity, so the offer is asked again.
 */
fun keyboardShortcutsOffered(): Boolean =
    AndroidHost.context.resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS

/** The listeners [onEnterReleased] registered, called by the window's [EnterReleaseWatch]. */
private val enterReleaseListeners = mutableListOf<() -> Unit>()

/**
 * Calls [listener] whenever a hardware Enter key is released anywhere in the app's window, even
 * where the release does not reach the control that saw the press. The returned function
 * unregisters it.
 */
fun onEnterReleased(listener: () -> Unit): () -> Unit {
    AndroidHost.activity?.window?.let { window ->
        // The window's callback sees every key event first; it is wrapped once per window.
        val callback = window.callback
        if (callback != null && callback !is EnterReleaseWatch) window.callback = EnterReleaseWatch(callback)
    }
    enterReleaseListeners += listener
    return { enterReleaseListeners -= listener }
}

/** Passes every call on to [inner], telling the [enterReleaseListeners] of each Enter release on the way. */
private class EnterReleaseWatch(private val inner: Window.Callback) : Window.Callback by inner {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP &&
            (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            // A copy, so a listener may unregister while being called.
            enterReleaseListeners.toList().forEach { it() }
        }
        return inner.dispatchKeyEvent(event)
    }

    // Delegation skips the interface's default methods, so these two are passed on by hand.
    override fun onProvideKeyboardShortcuts(data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) =
        inner.onProvideKeyboardShortcuts(data, menu, deviceId)

    override fun onPointerCaptureChanged(hasCapture: Boolean) = inner.onPointerCaptureChanged(hasCapture)
}

/**
 * Takes hardware key focus back to the app's Compose content, for when a view inside it (such as
 * a web view) took it, so arrow keys and Escape reach the app's handlers again.
 */
fun reclaimKeyboard() {
    val content = AndroidHost.activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
    // The Compose view is the content's only child; a focused descendant does not count.
    val compose = content.getChildAt(0) ?: return
    if (!compose.isFocused) compose.requestFocus()
}

/** Numbers the result registrations, whose keys must be unique while they are registered. */
private val requests = AtomicInteger()

/**
 * Lets the user pick a file through the system's document picker. [accept] is a list like
 * `.csv,text/csv` of extensions and media types; null when the user cancels or no activity is
 * attached.
 */
suspend fun pickFile(accept: String): PickedFile? {
    val activity = AndroidHost.activity ?: return null
    val types = accept.split(',').map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { type ->
        // Extensions become the media type Android knows them by ("csv" is text/comma-separated-values).
        if ('/' in type) type else MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.removePrefix("."))
    }.distinct().ifEmpty { listOf("*/*") }
    val uri = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine<Uri?> { continuation ->
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = activity.activityResultRegistry.register(
                "pickFile#${requests.incrementAndGet()}",
                ActivityResultContracts.OpenDocument(),
            ) { picked ->
                launcher.unregister()
                continuation.resume(picked)
            }
            continuation.invokeOnCancellation { launcher.unregister() }
            launcher.launch(types.toTypedArray())
        }
    } ?: return null
    return withContext(Dispatchers.IO) {
        val resolver = activity.contentResolver
        // The name the provider shows, else the last segment of the document's address.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment
            ?: "file"
        resolver.openInputStream(uri)?.use { PickedFile(name, it.readBytes()) }
    }
}

/**
 * Saves [bytes] as a file called [name] of type [mime]: the system's save dialog lets the user
 * choose where. With no activity attached to show it, the file goes to the app's own downloads
 * folder.
 */
fun saveFile(name: String, mime: String, bytes: ByteArray) {
    val activity = AndroidHost.activity
    if (activity == null) {
        val context = AndroidHost.context
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        File(folder, name).writeBytes(bytes)
        return
    }
    // Registering and launching belong on the main thread; callers save from coroutines too.
    activity.runOnUiThread {
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = activity.activityResultRegistry.register(
            "saveFile#${requests.incrementAndGet()}",
            ActivityResultContracts.CreateDocument(mime),
        ) { chosen ->
            launcher.unregister()
            // A cancelled dialog gives null and nothing is written.
            chosen?.let { uri -> activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }
        }
        launcher.launch(name)
    }
}
