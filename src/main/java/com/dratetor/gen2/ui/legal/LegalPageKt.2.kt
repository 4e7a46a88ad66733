package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.ThemeTokens

// Table block inside a width-aware box: a header row when labelled, then the body rows,
// stacked into label/value columns when narrower than 560dp.
// ── Table ─────────────────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.TableBlockContent(
    tokens: ThemeTokens,
    labelled: Boolean,
    table: LegalBlock.Table,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    // The 560dp breakpoint is measured against the enclosing box's constraints, not the screen.
    val isNarrow = maxWidth < 560.dp
    val tableBg = tokens.bgPaper.copy(alpha = 0.5f)
    val borderStroke = BorderStroke(1.dp, tokens.divider)
    val cellShape = RoundedCornerShape(10.dp)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cellShape,
        color = tableBg,
        border = borderStroke,
    ) {
        Column {
            // The header row shows only when wide; narrow layouts carry the header text as
            // per-cell captions instead.
            if (labelled && !isNarrow) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    table.head.forEach { cell ->
                        Text(
                            cell,
                            modifier      = Modifier.weight(1f).padding(end = 12.dp),
                            fontSize      = 14.sp,
                            fontWeight    = FontWeight.SemiBold,
                        )
                    }
                }
            }

            table.rows.forEachIndexed { i, row ->
                if (i > 0 || (labelled && !isNarrow)) {
                    HorizontalDivider(color = tokens.divider)
                }
                if (isNarrow) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The first cell acts as the row's title: bold, with no caption.
                        row.forEachIndexed { c, cell ->
                            if (c == 0) {
                                Box {
                                    InlineText(cell, set, onOpen, bold = true)
                                }
                            } else {
                                // In stacked form each value gets its header text as a caption.
                                // The caption is skipped when the header has no entry at this
                                // index or the entry is empty.
                                table.head.getOrNull(c)?.takeIf { it.isNotEmpty() }?.let {
                                    Text(it, fontSize = 12.sp, color = tokens.textSecondary)
                                }
                                InlineText(cell, set, onOpen, size = 14)
                            }
                        }
                    }
                } else {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        row.forEachIndexed { c, cell ->
                            Box(Modifier.weight(1f).padding(end = 12.dp)) {
                                InlineText(cell, set, onOpen, bold = (c == 0), size = 14)
                            }
                        }
                    }
                }
            }
        }
    }
}
