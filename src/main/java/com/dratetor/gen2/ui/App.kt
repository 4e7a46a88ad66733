package com.dratetor.gen2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.components.screenComponents
import com.dratetor.gen2.ui.composite.LocalCompositeSlots
import com.dratetor.gen2.ui.di.appModules
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.keys.ShortcutKeys
import com.dratetor.gen2.ui.keys.rememberShortcutHost
import com.dratetor.gen2.ui.lock.LockPage
import com.dratetor.gen2.ui.shell.Shell
import com.dratetor.gen2.ui.theme.AppTheme
import com.dratetor.gen2.ui.theme.PUBLIC_THEME_ID
import com.dratetor.gen2.ui.theme.ThemedPage
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.koinConfiguration

/**
 * Compose root: starts Koin with the app modules so `koinInject` works downstream.
 */
@Composable
fun App() =
    KoinApplication(configuration = koinConfiguration { modules(appModules()) }) { aideAppShared() }

/**
 * The themed page, so content uses the theme onBackground,
 * with the loading bar on top when [bar] asks for it.
 */
@Composable
internal fun Page(bar: BarAt, content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalContentColor provides MaterialTheme.colorScheme.onBackground
) {
    ThemedPage(Modifier.fillMaxSize()) {
        // Content goes first, so the bar declared after it draws above.
        content()
        // Loading bar pinned to the top center
        if (bar != BarAt.NONE) LoadingBar(Modifier.align(Alignment.TopCenter), bar == BarAt.NOW)
    }
}

/**
 * Signed-in root: shows the shell, and the lock page over it while the session is locked.
 */
@Composable
internal fun SignedIn(session: Session) {
    // Shell stays composed once opened, so locking overlays it without dropping it.
    var shell by remember { mutableStateOf(!session.locked) }
    // Latches true and nothing here resets it, so a session that starts locked composes Shell only
    // after its first unlock.
    if (!session.locked) shell = true
    // One shortcut host and screen-component registry for the whole signed-in tree.
    val host = rememberShortcutHost(koinInject<ShortcutKeys>())
    CompositionLocalProvider(LocalShortcutHost provides host, LocalCompositeSlots provides screenComponents) {
        Box(Modifier.fillMaxSize()) {
            // Shell underneath
            if(shell)
                Shell()

            // Lock screen overlay
            if(session.locked)
                // Declared after Shell, so the Box draws it on top; it uses its own theme, not the
                // shell's.
                AppTheme(theme = PUBLIC_THEME_ID) {
                    // Provided again inside AppTheme so LockPage reads that theme's onBackground
                    // rather than an outer one.
                    CompositionLocalProvider(LocalContentColor provides
                        MaterialTheme.colorScheme.onBackground) {
                        LockPage(session)
                    }
                }
        }
    }
}
