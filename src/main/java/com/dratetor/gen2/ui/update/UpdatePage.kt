/*
 * Renders a full-screen page telling the user that the installed TickTalk is no longer supported,
 * and builds the message it shows from an UpdateState. UpdatePage lays out the card, and
 * updateRequiredText supplies its body text. A download button appears only when the state carries
 * a download URL. "Check again" is always shown and hands control back to the caller through
 * onCheckAgain. The message wording follows the same download check as the button, so the text and
 * the available action agree.
 */
package com.dratetor.gen2.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.lock.Card
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
fun UpdatePage(state: UpdateState, onCheckAgain: () -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    CoversPage()
    ShortcutLayer(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(tokens.bgDefault)
                // Swallow all pointer events so nothing underneath receives them.
                .pointerInput(Unit) {
                    // The loop has no exit and runs until Compose cancels this pointerInput
                    // coroutine when the Box leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                },
        ) {
            Lights()
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppWordmark()
                // The card fills narrow screens but stops growing at 520dp on wide ones.
                Card(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                    Text("Update TickTalk", Modifier.semantics { heading() }, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    Text(
                        updateRequiredText(state),
                        Modifier.padding(top = 8.dp, bottom = 18.dp),
                        color = tokens.textSecondary,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // With a null download the row holds only "Check again".
                        state.download?.let { url -> Button(onClick = { openWindow(url) }) { Text("Download update") } }
                        TextButton(onClick = onCheckAgain) { Text("Check again") }
                    }
                }
            }
        }
    }
}

fun updateRequiredText(state: UpdateState): String {
    // A non-null available version wins over minimum; if both are null, no version sentence is
    // added.
    val shownVersion = state.available ?: state.minimum
    val current = state.current?.let { " ($it)" } ?: ""
    // For example, current "1.4", available null, minimum "2.0" and no download give "This version
    // of TickTalk (1.4) is no longer supported. Version 2.0 is ready to install. Install the
    // update from where you installed TickTalk, then open it again."
    val version = shownVersion?.let { ". Version $it is ready to install." } ?: "."
    val base = "This version of TickTalk$current is no longer supported$version"
    return if (state.download != null) "$base Download the update, install it over this one, then open TickTalk again." else "$base Install the update from where you installed TickTalk, then open it again."
}
