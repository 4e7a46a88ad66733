package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Contents section of the legal page: lists the documents by group (all but
// the first), each group as a wrapping row of clickable cards.
@Composable
private fun Contents(set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    // Heading semantics let screen readers jump straight to this section.
    Text("All documents", fontWeight = FontWeight.Bold, fontSize = 22.sp, modifier = Modifier.padding(top = 18.dp).semantics { heading() })
    // The first group is skipped, so with one group or none only the heading above appears.
    set.groups.drop(1).forEach { g ->
        Text(g, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            set.inGroup(g).forEach { d ->
                Surface(modifier = Modifier.widthIn(max = 340.dp).clickable(role = Role.Button) { onOpen(d.id) }, shape = RoundedCornerShape(12.dp), color = tokens.bgPaper.copy(alpha = 0.6f), contentColor = tokens.textPrimary, border = BorderStroke(1.dp, tokens.divider)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(d.title, fontWeight = FontWeight.SemiBold)
                        Text(d.summary.plainText(set), color = tokens.textSecondary, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
