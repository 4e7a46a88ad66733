package com.dratetor.gen2.ui.keys

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_4
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import com.dratetor.gen2.ui.platform.AndroidHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The shortcut system as a screen uses it: with a hardware keyboard the layer deals keys to the
 * buttons it holds, and pressing a dealt digit presses that button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "qwerty")
class ShortcutLayerTest {

    @Test
    fun buttonsInALayerAreDealtKeysAndADigitPressesItsButton() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidHost.attach(activity)
        // A recomposer of this test's own, on the main looper with a frame clock the test drives,
        // so the layer's effects run here whatever earlier tests left in the process.
        val frames = BroadcastFrameClock()
        val scope = CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher() + frames)
        val recomposer = Recomposer(scope.coroutineContext)
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        var host: ShortcutHost? = null
        var pressed = ""
        val view = ComposeView(activity).apply {
            setParentCompositionContext(recomposer)
            setContent {
                val offered = rememberShortcutHost(ShortcutKeys(menuKeys = 0))
                host = offered
                CompositionLocalProvider(LocalShortcutHost provides offered) {
                    ShortcutLayer {
                        Column {
                            TextButton({ pressed += "first" }, Modifier.shortcut({ pressed += "first" })) { Text("First") }
                            TextButton({ pressed += "second" }, Modifier.shortcut({ pressed += "second" })) { Text("Second") }
                        }
                    }
                }
            }
        }
        activity.setContentView(view)
        // Frames for composition and layout, the deal, and the layer taking focus.
        fun settle() = repeat(20) {
            Snapshot.sendApplyNotifications()
            frames.sendFrame(System.nanoTime())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        settle()
        val offered = host
        assertNotNull(offered)
        val layer = offered!!.top
        assertNotNull(layer)
        // Menu slots 0 and 1 stay free, so the buttons hold 2 and 3, shown as the digits 3 and 4.
        assertEquals(listOf(2, 3), layer!!.keys.values.sorted())
        offered.keyboard = true
        for (code in listOf(KEYCODE_4, KEYCODE_3)) {
            activity.dispatchKeyEvent(android.view.KeyEvent(ACTION_DOWN, code))
            activity.dispatchKeyEvent(android.view.KeyEvent(ACTION_UP, code))
            settle()
        }
        assertEquals("secondfirst", pressed)
        recomposer.cancel()
        scope.cancel()
    }
}
