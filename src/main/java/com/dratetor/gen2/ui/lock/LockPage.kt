/*
 * Draws a full-screen lock over the app: a card that either asks for the password again or, once
 * the session has ended, explains why and offers a way back to sign in, with a games panel below
 * it. LockPage reads LockViewModel's uiState and branches on its ended field. While ended is null,
 * it shows a Countdown, which ticks once a second and calls onExpired when time runs out, together
 * with an UnlockForm that forwards password edits, unlock, biometric and sign-out clicks to the
 * view model. Notice renders both the ended reason and any form message.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.delay
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Lock screen: unlock form, session countdown and node games over the app. */
@Composable
fun LockPage(session: Session, viewModel: LockViewModel = koinViewModel()) {
  val s by viewModel.uiState.collectAsStateWithLifecycle()
  val t = LocalAppTheme.current.tokens
  // The name falls back step by step: a blank displayName is skipped in favour of username, and if
  // that is null too the text reads "You".
  val who = session.displayName?.takeIf { it.isNotBlank() } ?: session.username ?: "You"
  // A blank tenantName falls back to tenantCode, which may itself be null; in that case UnlockForm
  // drops the " to …" part of its sentence.
  val where = session.tenantName?.takeIf { it.isNotBlank() } ?: session.tenantCode

  CoversPage()

  ShortcutLayer(modifier = Modifier.fillMaxSize()) {
  Box(
    modifier =
      Modifier.fillMaxSize()
        .background(t.bgDefault)
        .pointerInput(Unit) { watchPointers() },
    contentAlignment = Alignment.TopStart,
  ) {
    Lights()
    Column(
      modifier =
        Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 36.dp),
      verticalArrangement = Arrangement.spacedBy(22.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      AppWordmark()
      Card(modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
        FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          itemVerticalAlignment = Alignment.CenterVertically,
        ) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(ShellIcons.Lock, contentDescription = null, tint = t.primaryLight, modifier = Modifier.size(26.dp))
            Text(
              "Locked",
              fontSize = 25.sp,
              fontWeight = FontWeight.Bold,
              modifier = Modifier.semantics { heading() },
            )
          }
          // The Countdown is composed only while the session has not ended, so its ticking effect
          // is cancelled as soon as ended is set.
          if (s.ended == null) Countdown(onExpired = viewModel::onExpired)
        }

        // The value is copied into a local so the null check smart-casts; s is a delegated state
        // property and cannot be narrowed directly.
        val ended = s.ended
        if (ended != null) {
          Notice(ended)
          Button(onClick = signOutFromPageFooter(viewModel), modifier = Modifier.padding(top = 16.dp)) {
            Text("Back to sign in")
          }
        } else {
          UnlockForm(who = who, where = where, email = session.email, state = s, viewModel = viewModel)
        }
      }
      // A session without a pid shares the single "anyone" game store.
      NodeGames(gameStore(session.pid ?: "anyone"), modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth())
    }
  }
  }
}

@Composable
private fun UnlockForm(
  who: String,
  where: String?,
  email: String?,
  state: LockUiState,
  viewModel: LockViewModel,
) {
  val t = LocalAppTheme.current.tokens
  val focus = remember { FocusRequester() }
  // The short delay gives the password field time to attach its requester. runCatching swallows a
  // failed focus request instead of letting it crash the lock screen.
  LaunchedEffect(Unit) {
    delay(50)
    runCatching { focus.requestFocus() }
  }
  // With who "You" and where null, the sentence reads "You is signed in. Enter your password…",
  // with no tenant part.
  Text(
    "$who is signed in${where?.let { " to $it" } ?: ""}. Enter your password to carry on where you left off.",
    color = t.textSecondary,
    modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
  )
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    // Pressing Done on the keyboard calls unlock directly, so it skips the busy and empty-password
    // checks that the Unlock button applies.
    PasswordField(
      value = state.password,
      onValueChange = viewModel::onPassword,
      modifier = Modifier.weight(1f).focusRequester(focus),
      label = { Text("Password") },
      enabled = !state.busy,
      keyboardOptions =
        KeyboardOptions(
          keyboardType = KeyboardType.Password,
          imeAction = ImeAction.Done,
        ),
      onKeyboard = { viewModel.unlock() },
    )
    // The button stays disabled while a request is busy or the password is empty.
    Button(onClick = viewModel::unlock, enabled = !state.busy && state.password.isNotEmpty()) {
      Text("Unlock")
    }
  }
  // The biometric button appears only when the view model reports biometrics for this email. Its
  // label comes from the view model as well.
  if (viewModel.biometricFor(email)) {
    OutlinedButton(
      onClick = viewModel::unlockWithBiometric,
      enabled = !state.busy,
      modifier = Modifier.padding(top = 12.dp),
    ) {
      Text(viewModel.biometricWords.unlock)
    }
  }
  state.message?.let { Notice(it) }
  // Once leave has set leaving, the "Not you?" link is replaced by a confirm row, and the sign-out
  // happens only from that row.
  if (state.leaving) {
    FlowRow(
      modifier = Modifier.padding(top = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalArrangement = Arrangement.Center,
    ) {
      Text(
        "Signing out loses anything unsaved on the screen underneath.",
        color = t.textSecondary,
        fontSize = 14.sp,
        modifier = Modifier.align(Alignment.CenterVertically),
      )
      TextButton(onClick = signOutFromForm(viewModel)) { Text("Sign out", color = t.error) }
      TextButton(onClick = stayFromForm(viewModel)) { Text("Cancel") }
    }
  } else {
    Text(
      "Not you? Sign out",
      color = t.textSecondary,
      fontSize = 14.sp,
      textDecoration = TextDecoration.Underline,
      modifier = Modifier.padding(top = 16.dp).clickable(onClick = viewModel::leave),
    )
  }
}

@Composable
private fun Countdown(onExpired: () -> Unit) {
  val t = LocalAppTheme.current.tokens
  // The timestamp is held in state so that each one-second update recomposes the text. The loop
  // ends when Countdown leaves composition.
  var now by remember { mutableLongStateOf(nowMillis()) }
  LaunchedEffect(Unit) {
    while (true) {
      delay(1_000)
      now = nowMillis()
    }
  }
  // The remaining time is recomputed from SessionClock.expiresAt on every tick, so a changed
  // expiry shows up within a second. For example, an expiry 240 000 ms ahead gives left = 240 000.
  val left = SessionClock.expiresAt() - now
  // Fires once when the remaining time runs out.
  LaunchedEffect(left <= 0) {
    // The effect key flips from false to true only once, which restarts the effect a single time.
    // A non-positive left therefore triggers onExpired once, not once per tick.
    if (left <= 0) onExpired()
  }
  Text(
    buildAnnotatedString {
      append("Session expires in ")
      // Below LOW_MS the time turns to the warning colour: 240 000 ms is under the 300 000 ms
      // limit, so it shows as a warning, while 400 000 ms stays in the primary colour.
      withStyle(SpanStyle(color = if (left < LOW_MS) t.warning else t.textPrimary, fontWeight = FontWeight.SemiBold)) {
        append(SessionClock.formatLeft(left))
      }
    },
    color = t.textSecondary,
    fontSize = 14.sp,
    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
  )
}

@Composable
private fun Notice(text: String) {
  val t = LocalAppTheme.current.tokens
  // Every notice uses the error colour at 12% alpha as its background, whether it shows a form
  // message or the ended reason.
  Surface(
    shape = RoundedCornerShape(t.radius.dp),
    color = t.error.copy(alpha = 0.12f),
    contentColor = t.textPrimary,
    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
  ) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
      // The 8 dp round dot is pushed 6 dp down so it lines up beside the first line of the text
      // rather than the top edge.
      Box(
        Modifier.padding(top = 6.dp).size(8.dp).background(t.error, RoundedCornerShape(4.dp)),
      )
      Spacer(Modifier.width(12.dp))
      Text(text)
    }
  }
}

/** Under 5 minutes left, the countdown turns to the warning color. */
private const val LOW_MS = 5 * 60 * 1000L
