package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.serverSetting
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.theme.LocalAppTheme
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject

/** Generic message for a failed request. */
internal const val SOMETHING_WENT_WRONG = "Something went wrong. Try again."

/** Prefilled, URL-encoded subject for the support e-mail link. */
private val QUESTION_SUBJECT = "Question about TickTalk".encodeURLParameter()

/** The auth card's panel colour. */
private val Panel = Color(0xE6151D2E)

/**
 * The support address, read from the legal document. `null` while loading, when
 * it cannot be read, or when it does not look like an address, in which case the
 * route is left out.
 */
@Composable
internal fun rememberContactEmail(): String? {
    val library: LegalLibrary = koinInject()
    // Keyed on the library, so a different instance starts again from null while its own load
    // runs.
    var email by remember(library) { mutableStateOf<String?>(null) }
    LaunchedEffect(library) {
        email = try {
            // Trimmed before the check, so a blank value or one without '@' becomes null.
            library.load().email.trim().takeIf { '@' in it }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        }
    }
    return email
}

/**
 * The product name as a single line of text, coloured from the theme. Clicks
 * come from [modifier].
 */
@Composable
internal fun AppWordmark(
    modifier: Modifier = Modifier,
    fontSize: Int = 24,
) {
    val tokens = LocalAppTheme.current.tokens
    Text(
        text = "TickTalk",
        modifier = modifier,
        color = tokens.textPrimary,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.ExtraBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Shared shell for a full-screen auth form: the ambient-lights backdrop from the
 * lock screen behind a horizontally centred card, in a column that scrolls when
 * the content is too tall.
 *
 * @param title    card heading.
 * @param subtitle short line under the heading, or null.
 * @param error    inline error message, or null.
 * @param notice   inline non-error message (e.g. "if an account exists…"), or null.
 * @param footer   optional links rendered below the card (back to sign-in, etc.).
 * @param content  the form fields and actions.
 */
@Composable
internal fun AuthLayout(
    title: String,
    subtitle: String? = null,
    error: String? = null,
    notice: String? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bgDefault),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so the scrolling column that follows paints on top of the lights.
        Lights()
        // Lets users select and copy the heading, messages and other text.
        SelectionContainer {
            // A fresh scroll position for each title, so a new screen starts at the top.
            val scroll = remember(title) { ScrollState(0) }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 40.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The wordmark sits above the card. A tap opens the home page; a long
                // press opens the server setting dialog when a setting is offered.
                val setting = remember { serverSetting()?.takeIf { it.offered } }
                var choosing by remember { mutableStateOf(false) }
                AppWordmark(
                    modifier = Modifier.combinedClickable(
                        role = Role.Button,
                        onClickLabel = "Open the home page",
                        onLongClick = if (setting != null) { { choosing = true } } else null,
                        onClick = { openHomePage(serverUrl("")) },
                    ),
                )
                // The dialog closes by resetting the flag. It also needs a setting, so it can
                // never open without one.
                if (choosing && setting != null) ServerSettingDialog(setting, { choosing = false })
                // The card: a single raised surface with a stroke and a shadow.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = Panel,
                    contentColor = tokens.textPrimary,
                    tonalElevation = 0.dp,
                    shadowElevation = 12.dp,
                    border = BorderStroke(1.dp, tokens.divider),
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier.semantics { heading() },
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (subtitle != null) {
                            Text(
                                text = subtitle,
                                modifier = Modifier.padding(top = 8.dp),
                                color = tokens.textSecondary,
                                fontSize = 15.sp,
                            )
                        }
                        // An error takes precedence over a notice.
                        when {
                            // Both messages share the same 24dp gap above them, so switching
                            // between them does not move the form fields.
                            error != null -> AuthAlert(error, AlertTone.ERROR, Modifier.padding(top = 24.dp))
                            notice != null -> AuthAlert(notice, AlertTone.INFO, Modifier.padding(top = 24.dp))
                        }
                        Column(
                            modifier = Modifier.padding(top = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each child of the form gets 16dp between it and the next.
                            content()
                        }
                    }
                }
                if (footer != null) {
                    // The links wrap onto new lines instead of being clipped on narrow screens.
                    FlowRow(
                        // Centred, so a wrapped line doesn't hug the left edge.
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { footer() }
                }
                // Support route, shown only when a contact address could be read.
                val contact = rememberContactEmail()
                if (contact != null) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    ) {
                        Text(
                            text = "Questions?",
                            color = tokens.textSecondary,
                            fontSize = 14.sp,
                        )
                        // The subject was URL-encoded once at load. The address is inserted as
                        // read.
                        RouteLink(contact, fontSize = 14, onClick = {
                            openWindow("mailto:$contact?subject=$QUESTION_SUBJECT")
                        })
                    }
                }
            }
        }
    }
}

/** Inline validation/server message. Tinted surface + a leading dot, with the word
 *  carried by the text itself, so it never relies on colour alone. Announced
 *  politely when it changes. */
@Composable
internal fun AuthAlert(
    text: String,
    tone: AlertTone,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalAppTheme.current.tokens
    // This when is an expression, so a new AlertTone value will not compile until it has a branch
    // here.
    val color = when (tone) {
        AlertTone.ERROR -> tokens.error
        AlertTone.INFO -> tokens.info
        AlertTone.SUCCESS -> tokens.success
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(tokens.radius.dp),
        color = color.copy(alpha = 0.14f),
        contentColor = tokens.textPrimary,
    ) {
        // Top alignment keeps the dot next to the first line when the message wraps.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 6dp offset moves the dot down from the row's top edge toward the middle of the
            // first text line.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .background(color, RoundedCornerShape(4.dp)),
            )
            Spacer(Modifier.width(12.dp))
            Text(text, fontSize = 15.sp)
        }
    }
}

/**
 * A tappable link: semi-bold text in the theme's light primary colour, exposed
 * to accessibility as a button.
 */
@Composable
internal fun RouteLink(
    text: String,
    fontSize: Int = 15,
    onClick: () -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    Text(
        text = text,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        color = tokens.primaryLight,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Neutral footer sentence ("Don't have an account?"), the prose a RouteLink points at. */
@Composable
internal fun FooterText(text: String) {
    val tokens = LocalAppTheme.current.tokens
    Text(
        text = text,
        color = tokens.textSecondary,
        fontSize = 15.sp,
    )
}

/** A submission bound to the composition's coroutine scope. */
@Composable
internal fun rememberSubmission(): Submission {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so one Submission is reused across recompositions. Its scope is
    // cancelled when this leaves the composition.
    return remember(scope) { Submission(scope) }
}
