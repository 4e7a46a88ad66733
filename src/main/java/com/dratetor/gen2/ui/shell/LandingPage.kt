/*
 * Renders the shell's landing content from an OfferedMenu. It shows either an empty-state message
 * when nothing is offered, or the grouped landing, whose group and item picks are routed through
 * the Navigator. NotHereYet is a placeholder that shows a screen's menu label for screens that
 * have no content here.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.LandingItem
import com.dratetor.gen2.ui.menu.Landing
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.nav.Navigator

/**
 * LandingPage — the offered menu shown as grouped links. Picking a group
 * opens that group's landing; picking an entry opens its screen or table.
 * When nothing is offered, an empty-state message is shown instead.
 */
@Composable
internal fun LandingPage(offered: OfferedMenu, group: String?, navigator: Navigator) {
    // The early return keeps Landing from being composed at all while offered.nothing is true.
    if (offered.nothing) {
        Column(
            modifier = Modifier.padding(24.dp).widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("No screens yet", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Your account has not been given any screens in this tenant. " +
                "A master user of the tenant can grant them to you.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    val landingGroups = offered.landingGroups()
    // Screen items navigate by the screen's name, while Table items go through openFromMenu with
    // the spec name, so the two kinds reach the navigator by different calls.
    Landing(
        landingGroups,
        group,
        { navigator.openLanding(it) },
        { item ->
            when (item) {
                is LandingItem.Screen -> navigator.openScreen(item.screen.name)
                is LandingItem.Table -> navigator.openFromMenu(item.spec.name)
            }
        },
    )
}

@Composable
internal fun NotHereYet(screen: MenuScreen) {
    // Width is capped at 640dp, wider than the 560dp empty-state column.
    Column(
        modifier = Modifier.padding(24.dp).widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(screen.menuLabel, style = MaterialTheme.typography.headlineSmall)
        Text("This screen is not available here yet.")
    }
}
