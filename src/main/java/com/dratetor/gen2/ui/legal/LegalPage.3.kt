package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Navigation list of the legal documents, grouped, with the open document highlighted. */
@Composable
private fun Nav(
    set: LegalSet,
    current: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    val tokens = LocalAppTheme.current.tokens
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Legal", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        // Groups render in the order set.groups gives. Each gets its uppercase heading even when
        // inGroup returns no documents.
        set.groups.forEach { group ->
            Text(
                group.uppercase(),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            // A document is active only when its id equals current, so a null current highlights
            // nothing.
            set.inGroup(group).forEach { doc ->
                val active = doc.id == current
                // Modifier order matters: background and clickable come before padding, so the
                // highlight and the tap target cover the whole padded row, not just the text.
                // Inactive rows keep the same chain with a fully transparent background.
                Text(
                    doc.title,
                    color = if (active) tokens.primaryLight else tokens.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (active) tokens.primary.copy(alpha = 0.14f) else tokens.bgDefault.copy(alpha = 0f),
                                RoundedCornerShape(8.dp),
                            ).clickable(role = Role.Button) { onOpen(doc.id) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}
