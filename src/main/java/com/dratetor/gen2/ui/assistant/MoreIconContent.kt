/*
 * Supplies, as a composable function object, an 18 dp vertical-dots icon for one chat. Its content
 * description includes the chat's title, so screen readers can tell apart the menu buttons of
 * different chats.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MoreIconContent(private val chat: ChatSummary) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(Icons.Default.MoreVert, "More for ${chat.title}", Modifier.size(18.dp))
}
