package com.dratetor.gen2.ui.theme

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.graphics.Color
import com.dratetor.gen2.ui.platform.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The theme a stored theme id gives: tokens and the chrome the app bar, drawer and page read,
 * the fallback for an unknown id, and what [AppTheme] hands to the screens below it.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeChoiceTest {

    @Test
    fun eachListedIdGivesItsOwnTheme() {
        val fonts = THEMES.map { themeSpec(it.id).tokens.font }
        assertEquals(
            listOf(
                ThemeFont.SYSTEM, ThemeFont.JETBRAINS_MONO, ThemeFont.PLUS_JAKARTA_SANS,
                ThemeFont.DM_SANS, ThemeFont.NUNITO, ThemeFont.NUNITO,
            ),
            fonts,
        )
        assertEquals(listOf(false, true, true, false, false, true), THEMES.map { themeSpec(it.id).tokens.dark })
        for (choice in THEMES) assertEquals(choice.id, themeSpec(choice.id).id)
        // Blush and Midnight Rose share a font but not a palette.
        assertNotEquals(themeSpec(5).tokens.primary, themeSpec(6).tokens.primary)
    }

    @Test
    fun aMissingOrUnknownIdFallsBackToProfessional() {
        for (stored in listOf(null, 0, 7, -3)) {
            val spec = themeSpec(stored)
            assertEquals(DEFAULT_THEME_ID, spec.id)
            assertEquals(themeSpec(1), spec)
        }
        assertEquals(4, resolveThemeId(4))
        assertEquals(DEFAULT_THEME_ID, resolveThemeId(99))
    }

    @Test
    fun theChromeFollowsTheTheme() {
        val professional = themeSpec(1).chrome
        // The plain theme: no rule under the bar, no page lights, square drawer rows.
        assertNull(professional.appBarLine)
        assertTrue(professional.lights.isEmpty())
        assertFalse(professional.pillItems)
        assertEquals(themeSpec(1).tokens.primaryContrast, professional.onAppBar)
        // Expressive and Midnight Rose light the page; the others leave it plain.
        assertEquals(listOf(1, 2, 3, 4, 5, 6).filter { themeSpec(it).chrome.lights.isNotEmpty() }, listOf(3, 6))
        // Northstar: a dark slate drawer with light text, no edge, and the gold secondary on the
        // bar's chip.
        val northstar = themeSpec(4)
        assertEquals(Color(0xFF1E2D3E), northstar.chrome.drawer)
        assertNull(northstar.chrome.drawerEdge)
        assertEquals(northstar.tokens.secondary, northstar.chrome.barChip)
        assertEquals(northstar.tokens.secondaryContrast, northstar.chrome.onBarChip)
        assertTrue(northstar.chrome.selectedBold)
        // Business sits its bar on the page background with a rule under it.
        val business = themeSpec(2)
        assertNotNull(business.chrome.appBarLine)
        assertEquals(business.tokens.textPrimary, business.chrome.onAppBar)
        assertEquals(business.tokens.bgPaper, business.chrome.drawer)
    }

    @Test
    fun appThemeHandsTheChosenThemeToTheScreens() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidHost.attach(activity)
        // A recomposer of this test's own, on the main looper with a frame clock the test drives,
        // so recomposition runs here whatever earlier tests left in the process.
        val frames = BroadcastFrameClock()
        val scope = CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher() + frames)
        val recomposer = Recomposer(scope.coroutineContext)
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        val seen = mutableListOf<Pair<Int, Color>>()
        val chosen = mutableStateOf<Int?>(2)
        activity.setContentView(
            ComposeView(activity).apply {
                setParentCompositionContext(recomposer)
                setContent {
                    AppTheme(theme = chosen.value) {
                        seen += LocalAppTheme.current.id to MaterialTheme.colorScheme.primary
                    }
                }
            },
        )
        fun settle() = repeat(5) {
            Snapshot.sendApplyNotifications()
            frames.sendFrame(System.nanoTime())
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
        assertEquals(2 to themeSpec(2).tokens.primary, seen.last())
        // A stored id that names no theme shows Professional.
        chosen.value = 42
        settle()
        assertEquals(1 to themeSpec(1).tokens.primary, seen.last())
        recomposer.cancel()
        scope.cancel()
    }
}
