package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.MENU_ROW
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * Top bar of the shell:
 *  - burger: expands or collapses the left menu
 *  - home
 *  - stock-take strip: present only while [stockTake] is set
 *  - tenant name (not a control)
 *  - account avatar with its menu
 * An optional theme line is drawn along the bottom edge.
 */
@Composable
fun AppBar(
    session: Session?,
    phone: Boolean,
    menuShown: Boolean,
    onBurger: () -> Unit,
    onHome: () -> Unit,
    stockTake: StockTakeProgress?,
    onCountSheet: (() -> Unit)?,
    unread: Int,
    account: AccountActions,
) {
    val appTheme = LocalAppTheme.current
    // Bar content is tinted with the theme's on-app-bar color.
    CompositionLocalProvider(LocalContentColor provides appTheme.chrome.onAppBar) {
        Box(Modifier.fillMaxWidth().background(appTheme.chrome.appBar)) {
        // Fixed 48dp height; phones get tighter padding and gaps to leave room for the tenant and
        // chip.
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = if (phone) 4.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (phone) 4.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBurger) {
                Icon(
                    ShellIcons.Burger,
                    if (menuShown) "Collapse menu" else "Expand menu"
                )
            }
            Tooltip("Home") {
                IconButton(onClick = onHome) {
                    Icon(Nouns.HOME.icon, "Home")
                }
            }
            // Pushes the stock-take chip, tenant and avatar to the trailing edge.
            Spacer(Modifier.weight(1f))
            stockTake?.let { st -> StockTakeBanner(st, phone, onCountSheet) }
            val tenant = session?.tenantCode
            // Both a session and a tenant code are needed. Without a code, nothing is shown in
            // that slot.
            if (session != null && tenant != null) {
                // Prefer the readable tenant name, fall back to the code.
                val label = session.tenantName?.takeIf { it.isNotBlank() } ?: tenant
                // With several tenant codes, the hint explains how to switch instead of only
                // naming the tenant.
                val several = session.tenantCodes.size > 1
                TenantName(label, several, phone)
            }
            // Blank display names fall through to the username, and with no session the avatar
            // reads "Account".
            val who = session?.displayName?.takeIf { it.isNotBlank() }
                ?: session?.username
                ?: "Account"
            AccountMenu(who, unread, account)
        }
        appTheme.chrome.appBarLine?.let { line ->
            // Theme 6 draws a thicker bottom line.
            Box(
                Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(if (LocalAppTheme.current.id == 6) 2.dp else 1.dp)
                    .background(line)
            )
        }
    }
    }
}

/**
 * Shows the session's tenant name. It is not a control: the session is fixed
 * to one tenant. Tooltips do not reach assistive technology, so the hint is
 * also merged into the text's content description.
 *
 * @param several more than one tenant is available to this session's user.
 */
@Composable
private fun TenantName(name: String, several: Boolean, phone: Boolean) {
    val hint = if (several) {
        "Your session is fixed to this tenant. Sign out and back in to work " +
            "in another."
    } else {
        "The tenant this session is working in."
    }
    Tooltip(hint) {
        Text(
            name,
            Modifier.widthIn(max = if (phone) 120.dp else 260.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "$name. $hint"
                },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** First letters of the first and last name tokens, or of the only one; "?" if none. */
fun initials(name: String): String {
    // Drops any mail domain, splits on whitespace, dots, underscores and hyphens, and keeps the
    // first letter or digit of each token; tokens without one are skipped. E.g. "a.b-c@host" gives
    // tokens a, b, c and returns "AC"; "" or "--" leaves no tokens and returns "?".
    val tokens = name.substringBefore('@')
        .split(Regex("[\\s._-]+"))
        .mapNotNull { part -> part.firstOrNull { it.isLetterOrDigit() } }
    return when {
        tokens.isEmpty() -> "?"
        tokens.size == 1 -> tokens.first().uppercase()
        else -> tokens.first().uppercase() + tokens.last().uppercase()
    }
}

/**
 * Indicator shown while a stock take is in progress. [onOpen] opens the count
 * sheet; when null the banner is a plain label.
 */
@Composable
private fun StockTakeBanner(progress: StockTakeProgress, phone: Boolean, onOpen: (() -> Unit)?) {
    val appTheme = LocalAppTheme.current
    // Themes 4 and 6 paint the chip in their chrome colors; the others use the
    // warning color.
    val chromeChip = appTheme.id == 4 || appTheme.id == 6
    val bg = if (chromeChip) appTheme.chrome.barChip else appTheme.tokens.warning
    // Every status other than "COUNTING" counts as reconciling, both in the tip and in the label.
    val inProgress = progress.status == "COUNTING"
    val kind = if (progress.mode == "ROLLING") "Rolling stock take" else "Stock take"
    // E.g. counted 12 of total 40 gives "12 of 40 counted".
    val phase = if (inProgress) "${progress.counted} of ${progress.total} counted"
    else "counting ended, being reconciled"
    val tip = "$kind ${progress.code} is in progress: $phase. Sales and receipts" +
        " go on as normal." + if (onOpen != null && inProgress) " Open the count sheet." else ""
    val text = when {
        // Only the short label fits on a phone.
        phone -> "Stock take"
        inProgress -> "$kind ${progress.code} \u00B7 ${progress.counted}/${progress.total} counted"
        else -> "$kind ${progress.code} \u00B7 reconciling"
    }
    Tooltip(tip) {
        Box(
            Modifier
                .height(32.dp)
                .widthIn(max = if (phone) 140.dp else 360.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .then(if (onOpen != null) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier)
                .padding(horizontal = 12.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = tip
                },
            contentAlignment = Alignment.Center,
        ) {
            val fg = when {
                chromeChip -> appTheme.chrome.onBarChip
                // A light chip (luminance above 0.5) gets near-opaque black text, a dark one
                // white, so the label stays readable on whatever warning color the theme supplies.
                bg.luminance() > 0.5f -> Color(0xDE000000)
                else -> Color.White
            }
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                color = fg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Initials avatar carrying the unread count. The description carries the user,
 * the unread count and any update, because the badge and the amber dot are
 * otherwise colour alone and invisible to a screen reader.
 *
 * [actions] supplies the menu's items.
 */
@Composable
private fun AccountMenu(name: String, unread: Int, actions: AccountActions) {
    var open by remember { mutableStateOf(false) }
    // Closes the menu before running the chosen action, so every entry leaves the popup shut
    // without each callback doing it. Remembered once so the same lambda is reused across
    // recompositions.
    val pick = remember { { action: () -> Unit -> open = false; action() } }
    val update = actions.updateVersion
    val a11y = buildString {
        // Plural only when the count is not 1: 1 gives "name, 1 unread message", 3 gives "name, 3
        // unread messages". With an update pending, ", update available" follows.
        if (unread > 0) append(name).append(", ").append(unread).append(" unread message")
            .append(if (unread == 1) "" else "s")
        else append(name)
        if (update != null) append(", update available")
    }

    Box {
        Tooltip(name) {
            IconButton(onClick = { open = true }, modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = a11y }) {
                BadgedBox(badge = {
                    when {
                        unread > 0 -> Badge(
                            containerColor = LocalAppTheme.current.tokens.error
                        ) { Text(if (unread > 99) "99+" else unread.toString()) }
                        update != null -> Badge(containerColor = LocalAppTheme.current.tokens.warning)
                    }
                }) {
                    Box(
                        Modifier.size(32.dp).clip(CircleShape)
                            .background(LocalContentColor.current.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            initials(name),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Dismissing the popup outside an entry also resets [open], so the next tap reopens it.
        AppMenu(open, { open = false }) {
            CoversPage()
            Text(
                name,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        HorizontalDivider()
            ShortcutLayer {
            // Size the popup to its widest item.
            Column(Modifier.width(IntrinsicSize.Max)) {
            // E.g. 4 unread gives "Messages (4 new)".
            val msg = if (unread > 0) "Messages ($unread new)" else "Messages"
            // Lock and Sign out get no keyboard shortcut.
            MenuEntry(msg, true) { pick(actions.onMessages) }
            actions.onFeedback?.let { onFeedback -> MenuEntry("Feedback", true) { pick(onFeedback) } }
            MenuEntry("Sign-in security", true) { pick(actions.onSecurity) }
            MenuEntry("Connected AI apps", true) { pick(actions.onConnectedApps) }
            // Offered only while an update version is known, matching the amber dot.
            if (update != null) MenuEntry("Update to $update", true) { pick(actions.onUpdate) }
            MenuEntry("Lock", false) { pick(actions.onLock) }
            MenuEntry("Sign out", false) { pick(actions.onSignOut) }
            }
            }
        }
    }
}

/** One account menu row; a [keyed] row also answers to its keyboard shortcut. */
@Composable
private fun MenuEntry(label: String, keyed: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        modifier = Modifier.heightIn(max = MENU_ROW)
            .then(if (keyed) Modifier.shortcut(onClick) else Modifier),
    )
}
